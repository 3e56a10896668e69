/*
 * Keeps the option numbers selected for a choice form item and turns them into a SubsetDataFinder
 * condition. Selections come either from form parameters through parseHttpParameters or from the
 * definition XML through parseRecordElement. marshalize writes them back as a comma-separated
 * attribute together with the method. When method is null, setMethod is not called on the finder.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import java.util.Set;
import java.util.TreeSet;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.SubsetDataFinder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 選択一致判定するレコードフィルタ実装クラス。
 *
 */
public class DataFilterRecordCheckBox extends DataFilterRecordImpl {
	private static Log log = LogFactory.getLog(DataFilterRecordCheckBox.class);

	/**
	 * 定義用 XML 属性：選択インデックス
	 */
	public static final String ATTR_SELECTED_OPTIONS = "selected-options";

	/**
	 * 定義用 XML 属性：絞り込み方法
	 */
	public static final String ATTR_METHOD = "method";

	/**
	 * 絞り込み方法：OR
	 */
	public static final String METHOD_OR = "OR";

	/**
	 * 選択した項目の番号のセット
	 */
	private final Set<Integer> selectedIdSet = new TreeSet<Integer>();

	/**
	 * Stays null until a parameter or an attribute supplies it; parseHttpParameters keeps the
	 * previous value when no method parameter is sent.
	 */
	private String method;

	/**
	 * @return アイテムのセット
	 */
	public Set<Integer> getSelectedIdSet(){ return selectedIdSet; }

	public void addOptionId(int _id){ selectedIdSet.add(new Integer(_id)); }

	public void clear(){ selectedIdSet.clear(); }

	public boolean isSelected(int _id){ return selectedIdSet.contains(new Integer(_id)); }

	public DataFilterRecordCheckBox(SmartCabinet cabinet) {
		super(cabinet);
	}
	
	@Override
	public boolean parseHttpParameters(HttpFormParameters param, ActionMessages messages, boolean required) {
		String[] strSelectedIdArray = null;
		int id = this.getId();
		// Option ids come from "<id>_option": one comma-separated value for JSON posts, or
		// repeated values otherwise.
		if("JSON".equals(param.getParameter("dataType"))) {
			String target = param.getParameter(id + "_option");
			if(StringUtils.isNotEmpty(target)) {
				strSelectedIdArray = target.split(",");
			}
		} else {
			strSelectedIdArray = param.getParameterValues(id + "_option");
		}
		if(strSelectedIdArray != null){
			clear();
			// Non-numeric entries are skipped without notice, so a submission containing only bad
			// values ends with an empty set.
			for(int i = 0; i < strSelectedIdArray.length; i++){
				try{
					int opt = Integer.parseInt(strSelectedIdArray[i]);
					addOptionId(opt);
				}
				catch(NumberFormatException e){
				}
			}
		}
		else{
			clear();
			// messages must be non-null whenever required is true; the message is added only once
			// per key.
			if(required){
				if(messages.size(id + "_option") == 0)
					messages.add(id + "_option", new ActionMessage("EditFilter.message.optionsMustBeSelect"));
			}
		}
		String method = param.getParameter(String.valueOf(id) + "_method");
		if(method != null){
			this.method = method;
		}

		// An empty selection returns false whether or not required is set; only the error message
		// depends on required.
		return !selectedIdSet.isEmpty();
	}

	@Override
	public Element marshalize(Document dom) throws SmartCabinetException{
		Element elm = super.marshalize(dom);
		StringBuilder idList = new StringBuilder();
		// The TreeSet keeps ids unique and in ascending order, so selections 3, 1, 3 are written
		// as "1,3".
		for (Integer opt : selectedIdSet){
			if (opt != null){
				if (idList.length() != 0) idList.append(",");
				idList.append(opt);
			}
		}
		elm.setAttribute(ATTR_SELECTED_OPTIONS, idList.toString());
		elm.setAttribute(ATTR_METHOD, method);
		return elm;
	}

	@Override
	public void parseRecordElement(Element _elmRecord, SmartCabinet _cabinet) throws SmartCabinetException{
		super.parseRecordElement(_elmRecord, _cabinet);
		String cs = _elmRecord.getAttribute(ATTR_SELECTED_OPTIONS);
		if(cs != null){
			clear();
			// Any previous selection is cleared first, and entries that are not integers are
			// skipped.
			String[] t = cs.split(",");
			for(int i = 0; i < t.length; i++){
				try{
					addOptionId(new Integer(t[i]));
				}
				catch(NumberFormatException e){
				}
			}
		}
		// hasAttribute tells a missing attribute apart, and a missing attribute resets method to
		// null.
		method = _elmRecord.hasAttribute(ATTR_METHOD) ? _elmRecord.getAttribute(ATTR_METHOD) : null;
	}

	/**
     * 指定された FormItemFinder からフィルターを使えるようにするワーカーを生成する。
     *
     * @param _finder ファインダー
     * @param _session セッション
     * @param _cabinet キャビネット
     * @return データの抽出条件
     */
	@Override
	public FormItemFinderCondition getFormItemFinderWorkers(FormItemFinder _finder, Session _session, SmartCabinet _cabinet){
		try{
			SubsetDataFinder workers = (SubsetDataFinder) _finder.createWorker(this.getFormItem(), _cabinet);
			// Each selected option number is marked on the worker. Exceptions, including a form
			// item whose worker is not a SubsetDataFinder, are logged and give null.
			for(Integer selectedId : selectedIdSet){
				if(selectedId != null)
					workers.setSelected(selectedId);
			}
			if(method != null){
				workers.setMethod(method);
			}
			return workers;
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
		}
		return null;
	}

	public String getMethod() { return method; }
	public void setMethod(String method) { this.method = method; }
}
