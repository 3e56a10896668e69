/*
 * Graph link adaptor named "SUBFORM" that links a main document to a sub document, with both ends
 * handled by one DocumentNodeAdaptor. init registers the adaptor. makeLinkAttributes builds the
 * five string attributes that getStringAttrribNames declares, keyed by the constants below.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.hibiki.genlink.Adaptor;
import jp.co.fenritia.hibiki.genlink.GraphLinkAdaptor;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.doclink.DocumentNodeAdaptor;

public class SubFormLinkAdaptor extends GraphLinkAdaptor<APIDocument> {

	static final String SUBFORM_ITEMID = "SUBFORM_ITEMID";
	static final String SUB_RECORD_ID = "SUB_RECORD_ID";
	static final String SUB_BINDER_ID = "SUB_BINDER_ID";
	static final String MAIN_RECORD_ID = "MAIN_RECORD_ID";
	static final String MAIN_BINDER_ID = "MAIN_BINDER_ID";

	/**
	 * Returned by both getSourceAdaptor and getTargetAdaptor, so both link ends are read as the
	 * same kind of document node.
	 */
	private Adaptor<APIDocument> nodeAdaptor = new DocumentNodeAdaptor();

	@Override
	public String getName() {
		return "SUBFORM";
	}

	@Override
	public Adaptor<APIDocument> getSourceAdaptor() {
		return nodeAdaptor;
	}

	@Override
	public Adaptor<APIDocument> getTargetAdaptor() {
		return nodeAdaptor;
	}

	@Override
	public void init() throws Exception {
		register();
	}

	@Override
	public String[] getStringAttrribNames() {
		return new String[] { MAIN_BINDER_ID,
				MAIN_RECORD_ID, SUB_BINDER_ID, SUB_RECORD_ID, SUBFORM_ITEMID };
	}

	/**
	 * Ids are stored as strings via String.valueOf. For example, main binder 10 record 5, sub
	 * binder 20 record 7 and item "3" give MAIN_BINDER_ID "10", MAIN_RECORD_ID "5", SUB_BINDER_ID
	 * "20", SUB_RECORD_ID "7" and SUBFORM_ITEMID "3".
	 */
	Map<String, String> makeLinkAttributes(
			APIDocument main, APIDocument sub, String subFormId) {
		Map<String, String> props = new HashMap<String, String>();
		props.put(SUBFORM_ITEMID, subFormId);
		props.put(MAIN_BINDER_ID, String.valueOf(main.getBinderId()));
		props.put(MAIN_RECORD_ID, String.valueOf(main.getRecordId()));
		props.put(SUB_BINDER_ID, String.valueOf(sub.getBinderId()));
		props.put(SUB_RECORD_ID, String.valueOf(sub.getRecordId()));
		return props;
	}

}
