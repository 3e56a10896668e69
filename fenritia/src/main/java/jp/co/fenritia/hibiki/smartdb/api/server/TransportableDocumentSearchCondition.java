/*
 * Builds a document search condition by chaining calls, storing each criterion straight into the
 * fields and lists inherited from the SOAP transport class so the object can be sent as it is.
 * Every with* method returns this. Item-level criteria become one new ItemSearchConditionTransport
 * per call, appended through addItemSearchCondition. Document-level ranges fill min/max fields,
 * with dates turned into XMLGregorianCalendar by getCal. withBinderId, withFullTextSearch and
 * withSearchCondition refuse to overwrite earlier values, while the account-id methods replace
 * their lists, and the deletion methods also force DelFlag.DELETED.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.DocumentSearchCondition;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentSearchConditionTransport;
import jp.co.fenritia.hibiki.soap.smartdb.ItemSearchConditionTransport;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;

import org.apache.commons.lang.StringUtils;

public class TransportableDocumentSearchCondition extends DocumentSearchConditionTransport implements DocumentSearchCondition {
	private static final long serialVersionUID = 1L;
	/**
	 * hybrid and noTiger live only on this subclass, not in the inherited transport fields, so the
	 * copy constructor does not take them over and they start false.
	 */
	private boolean hybrid;
	private boolean noTiger;

	public TransportableDocumentSearchCondition() {
		
	}
	
	/**
	 * Scalar values are copied by setter, and lists are filled by adding into this object's own
	 * lists. The element objects, such as the item conditions, are therefore the same instances as
	 * in the source.
	 */
	public TransportableDocumentSearchCondition(DocumentSearchConditionTransport searchCondition) {
		
		setBinderId(searchCondition.getBinderId());
		setFullTextSearchMode(searchCondition.getFullTextSearchMode());
		setMaxLastUpdDate(searchCondition.getMaxLastUpdDate());
		setMaxRecordId(searchCondition.getMaxRecordId());
		setMaxRegDate(searchCondition.getMaxRegDate());
		setMaxDelDate(searchCondition.getMaxDelDate());
		setMinLastUpdDate(searchCondition.getMinLastUpdDate());
		setMinRecordId(searchCondition.getMinRecordId());
		setMinRegDate(searchCondition.getMinRegDate());
		setMinDelDate(searchCondition.getMinDelDate());
		getFilterIds().addAll(searchCondition.getFilterIds());
		getFilterViewIds().addAll(searchCondition.getFilterViewIds());
		getFullTextSearchKeywords().addAll(searchCondition.getFullTextSearchKeywords());
		getItemConditions().addAll(searchCondition.getItemConditions());
		getLastUpdAccountIds().addAll(searchCondition.getLastUpdAccountIds());
		getRegAccountIds().addAll(searchCondition.getRegAccountIds());
		getDelAccountIds().addAll(searchCondition.getDelAccountIds());
		getNestedConditions().addAll(searchCondition.getNestedConditions());
		setDelFlag(searchCondition.getDelFlag());
		setAccessMode(searchCondition.getAccessMode());
		
	}
	
	@Override
	public DocumentSearchCondition withAccountIds(String itemId, MatchMode matchMode, int... accountIds) {
		ItemSearchConditionTransport s = new ItemSearchConditionTransport();
		s.setItemId(itemId);
		s.setMatchMode(matchMode);
		for (int mid : accountIds) {
			s.getIds().add((long)mid);
		}
		addItemSearchCondition(s);
		return this;
	}

	@Override
	public DocumentSearchCondition withBinderId(long binderId) {
		
		Long b = getBinderId();
		if (b != null && b.longValue() != binderId) {
			throw new IllegalArgumentException("binderId is already set to " + b);
		}
		setBinderId(binderId);
		return this;
	}

	@Override
	public DocumentSearchCondition withCategories(String itemId,
			MatchMode matchMode, long... categoryIds) {
		ItemSearchConditionTransport s = new ItemSearchConditionTransport();
		s.setItemId(itemId);
		s.setMatchMode(matchMode);
		for (long categoryId : categoryIds) {
			s.getIds().add(categoryId);
		}
		addItemSearchCondition(s);
		return this;
	}

	@Override
	public DocumentSearchCondition withChoices(String itemId,
			MatchMode matchMode, int... optionIds) {
		ItemSearchConditionTransport s = new ItemSearchConditionTransport();
		s.setItemId(itemId);
		s.setMatchMode(matchMode);
		for (int optionId : optionIds) {
			s.getIds().add((long)optionId);
		}
		addItemSearchCondition(s);
		return this;
	}

	/**
	 * Every item-level criterion passes through here, so the list keeps the order of the calls.
	 */
	private void addItemSearchCondition(ItemSearchConditionTransport t) {
		List<ItemSearchConditionTransport> items = getItemConditions();
		items.add(t);
	}

	/**
	 * 選択肢名による検索。
	 * 
	 * @param itemId	アイテムID
	 * @param matchMode	条件
	 * @param optionNames	選択肢名の配列
	 * @return 自身のインスタンス
	 */
	public DocumentSearchCondition withChoices(String itemId, MatchMode matchMode, String... optionNames) {
		// Unlike the int overload, option names go into keywords and ids stays empty.
		ItemSearchConditionTransport s = new ItemSearchConditionTransport();
		s.setItemId(itemId);
		s.setMatchMode(matchMode);
		for (String optionName : optionNames) {
			s.getKeywords().add(optionName);
		}
		addItemSearchCondition(s);
		return this;
	}

	@Override
	public DocumentSearchCondition withDateRange(String itemId, Date from, Date to) {
		// Either bound may be null, which leaves that side open because getCal returns null. No
		// match mode is set for date ranges.
		ItemSearchConditionTransport s = new ItemSearchConditionTransport();
		s.setItemId(itemId);
		s.setMinDate(getCal(from));
		s.setMaxDate(getCal(to));
		addItemSearchCondition(s);
		return this;
	}

	@Override
	public DocumentSearchCondition withFilter(int filterId) {
		// The int is stored as its decimal text, for example 12 as "12", in the same list that
		// withFilter(String) fills with keys.
		getFilterIds().add(String.valueOf(filterId));
		return this;
	}

	/**
	 * A null or empty key adds nothing, and the condition is returned unchanged.
	 */
	public DocumentSearchCondition withFilter(String filterKey) {
		
		// filterKeyはnullの場合あり
		if (StringUtils.isNotEmpty(filterKey)) {
			getFilterIds().add(filterKey);
		}
		return this;
	}

	@Override
	public DocumentSearchCondition withFiltersFromView(int viewId) {
		// Stored as text in the same list that withFiltersFromView(String) fills.
		getFilterViewIds().add(String.valueOf(viewId));
		return this;
	}

	public DocumentSearchCondition withFiltersFromView(String viewKey) {
		
		// viewKeyはnullの場合あり
		if (StringUtils.isNotEmpty(viewKey)) {
			getFilterViewIds().add(viewKey);
		}
		return this;
	}
	
	@Override
	public DocumentSearchCondition withFullTextSearch(MatchMode matchMode,
			String... keywords) {
		// Only the first call that adds keywords takes effect, and later calls throw even with the
		// same mode. A call with no keywords leaves the list empty, so the next call still
		// succeeds and overwrites the mode.
		if (getFullTextSearchKeywords().isEmpty()) {
			setFullTextSearchMode(matchMode);
			for (String keyword : keywords) {
				getFullTextSearchKeywords().add(keyword);
			}
			return this;
		} else {
			throw new IllegalArgumentException("full text search is already set");
		}
	}

	@Override
	public DocumentSearchCondition withLastUpdAccountId(int... accountIds) {
		// The list is replaced, not extended: (1,2) followed by (3) leaves [3], and a call with no
		// ids clears it.
		getLastUpdAccountIds().clear();
		for (int id : accountIds) {
			getLastUpdAccountIds().add(id);
		}
		return this;
	}

	@Override
	public DocumentSearchCondition withLastUpdDateRange(Date from, Date to) {
		setMinLastUpdDate(getCal(from));
		setMaxLastUpdDate(getCal(to));
		return this;
	}

	@Override
	public DocumentSearchCondition withNumberRange(String itemId, Number from,
			Number to) {
		ItemSearchConditionTransport s = new ItemSearchConditionTransport();
		s.setItemId(itemId);
		// Bounds are kept as text from Number.toString, so an Integer 5 becomes "5". A null bound
		// stays null.
		s.setMinValue(from != null ? from.toString() : null);
		s.setMaxValue(to != null ? to.toString() : null);
		addItemSearchCondition(s);
		return this;
	}

	@Override
	public DocumentSearchCondition withRecordIdRange(Long from, Long to) {
		// Null bounds are passed through and leave that side of the range unset.
		setMinRecordId(from);
		setMaxRecordId(to);
		return this;
	}

	@Override
	public DocumentSearchCondition withRegAccountId(int... accountIds) {
		// Replaces the list in the same way as withLastUpdAccountId.
		getRegAccountIds().clear();
		for (int id : accountIds) {
			getRegAccountIds().add(id);
		}
		return this;
	}

	/**
	 * The Date is put into a GregorianCalendar in the default time zone before conversion. A
	 * failure to create the DatatypeFactory is rethrown unchecked, so callers see no checked
	 * exception.
	 */
	private XMLGregorianCalendar getCal(Date date) {
		if (date == null) {
			return null;
		}
		GregorianCalendar gcal = new GregorianCalendar();
		gcal.setTime(date);
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(gcal);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}

	@Override
	public DocumentSearchCondition withRegDateRange(Date from, Date to) {
		setMinRegDate(getCal(from));
		setMaxRegDate(getCal(to));
		return this;
	}

	@Override
	public DocumentSearchCondition withSearchCondition(DocumentSearchCondition extra) {
		// extra must be a DocumentSearchConditionTransport, such as this class, or the cast throws
		// ClassCastException. Only one nested condition is held, and a second call throws.
		List<DocumentSearchConditionTransport> nested = getNestedConditions();
		if (nested.isEmpty()) {
			nested.add((DocumentSearchConditionTransport)extra);
		} else {
			throw new UnsupportedOperationException("chaining multiple conditions not yet implemented for SOAP");
		}
		return this;
	}

	@Override
	public DocumentSearchCondition withText(String itemId,
			MatchMode matchMode, String keyword) {
		// Stores exactly one keyword, unlike the varargs methods.
		ItemSearchConditionTransport s = new ItemSearchConditionTransport();
		s.setItemId(itemId);
		s.setMatchMode(matchMode);
		s.getKeywords().add(keyword);
		addItemSearchCondition(s);
		return this;
	}

	public DocumentSearchCondition withParentDocument(long binderId, long recordId, int depth) {
		ItemSearchConditionTransport s = new ItemSearchConditionTransport();
		// The "**" item id marks this as a parent-document criterion rather than a real item. ids
		// hold binderId, recordId and depth in that order, so (10, 200, 3) gives [10, 200, 3].
		s.setItemId("**withParentDocument");
		s.setMatchMode(MatchMode.ONE_INCLUDE_CHILDREN);
		s.getIds().add(binderId);
		s.getIds().add(recordId);
		s.getIds().add((long)depth);
		addItemSearchCondition(s);
		return this;
	}

	public DocumentSearchCondition withSubFormBinder(String subFormBlockKey, String... subFormBinderKeys) {
		ItemSearchConditionTransport s = new ItemSearchConditionTransport();
		// keywords hold the block key first and the binder keys after it, so the first keyword is
		// positional.
		s.setItemId("**withSubFormBinder");
		s.setMatchMode(MatchMode.ONE);
		s.getKeywords().add(subFormBlockKey);
		for (String subFormBinderKey : subFormBinderKeys) {
			s.getKeywords().add(subFormBinderKey);
		}
		addItemSearchCondition(s);
		return this;
	}

	@Override
	public boolean isHybrid() {
		return hybrid;
	}

	@Override
	public DocumentSearchCondition setHybrid(boolean hybrid) {
		this.hybrid = hybrid;
		return this;
	}

	@Override
	public boolean isNoTiger() {
		return noTiger;
	}

	public DocumentSearchCondition setNoTiger(boolean noTiger) {
		this.noTiger = noTiger;
		return this;
	}

	@Override
	public DocumentSearchCondition withAccessMode(int mode) {
		setAccessMode(mode);
		return this;
	}

	@Override
	public DocumentSearchCondition withLinkedDocument(String itemId, String binderId, long recordId) {
		// The binder id is a string and the single record id goes into dedicated linked-document
		// fields rather than ids.
		ItemSearchConditionTransport s = new ItemSearchConditionTransport();
		s.setItemId(itemId);
		s.setLinkedDocumentBinderId(binderId);
		s.setLinkedDocumentRecordId(recordId);
		addItemSearchCondition(s);
		return this;
	}

	@Override
	public DocumentSearchCondition withLinkedDocument(String itemId, long... recordIds) {
		// This overload puts any number of record ids into ids and sets no binder.
		ItemSearchConditionTransport s = new ItemSearchConditionTransport();
		s.setItemId(itemId);
		for (long recordId : recordIds) {
			s.getIds().add(recordId);
		}
		addItemSearchCondition(s);
		return this;
	}

	@Override
	public DocumentSearchCondition withDelFlag(DelFlag delFlag) {
		setDelFlag(delFlag);
		return this;
	}
	

	public DocumentSearchCondition withDelAccountId(int... accountIds) {
		// Replaces the list and then forces DelFlag.DELETED, overriding an earlier withDelFlag. A
		// later withDelFlag call can still change the flag.
		getDelAccountIds().clear();
		for (int id : accountIds) {
			getDelAccountIds().add(id);
		}
		withDelFlag(DelFlag.DELETED);
		return this;
	}

	public DocumentSearchCondition withDelDateRange(Date from, Date to) {
		// Like withDelAccountId, this sets DelFlag.DELETED as a side effect.
		setMinDelDate(getCal(from));
		setMaxDelDate(getCal(to));
		withDelFlag(DelFlag.DELETED);
		return this;
	}
}
