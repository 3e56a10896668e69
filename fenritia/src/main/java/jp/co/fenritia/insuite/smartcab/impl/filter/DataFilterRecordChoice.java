/*
 * Holds a choice item's filter condition as a sorted set of selected option IDs and moves it
 * between HTTP form parameters, an XML filter-record element and a search worker.
 * parseHttpParameters reads the repeated "<id>_option" values. marshalize writes the set as a
 * comma-separated "selected-options" attribute on the base element, and parseRecordElement reads
 * that attribute back. getFormItemFinderWorkers passes each ID to a ChoiceDataFinder. The set is
 * the only state, and each parse path shown clears it before refilling it, so selections are
 * replaced rather than merged.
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
import jp.co.fenritia.insuite.smartcab.impl.ChoiceDataFinder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataFilterRecordChoice extends DataFilterRecordImpl {

    private static Log log = LogFactory.getLog(DataFilterRecordChoice.class);

    public static final String ATTR_SELECTED_OPTIONS = "selected-options";

    /**
     * A TreeSet keeps IDs ascending and free of duplicates, so selections 5, 2, 5 are held and
     * marshalled as "2,5".
     */
    private final Set<Integer> selectedIdSet = new TreeSet<Integer>();

    /**
     * @return selectedIdSet
     */
    public Set<Integer> getSelectedIdSet() {
        return selectedIdSet;
    }

    /**
     * 選択肢IDをセットします
     * 
     * @param id
     */
    public void addOptionId(int id) {
        selectedIdSet.add(id);
    }

    /**
     * 選択肢IDを一括削除します
     */
    public void clear() {
        selectedIdSet.clear();
    }

    /**
     * 選択されたかどうかを判定します
     * 
     * @param id
     * @return
     */
    public boolean isSelected(int id) {
        return selectedIdSet.contains(new Integer(id));
    }

    /**
     * コンストラクタ
     * 
     * @param cabinet
     */
    public DataFilterRecordChoice(SmartCabinet cabinet) {
        super(cabinet);
    }

    @Override
    public boolean parseHttpParameters(HttpFormParameters param,
            ActionMessages messages, boolean required) {
        int id = getId();
        // Each checked option arrives as one more value under the same parameter name; null means
        // none was checked.
        String[] strSelectedIdArray = param.getParameterValues(id + "_option");

        if (strSelectedIdArray != null) {
            // 選択肢ＩＤが存在する場合、全削除＞セット
            clear();
            for (int i = 0; i < strSelectedIdArray.length; i++) {

                try {
                    // Non-numeric values are skipped silently, so values "3", "x", "1" leave the
                    // set as {1, 3}.
                    int opt = Integer.parseInt(strSelectedIdArray[i]);
                    addOptionId(opt);
                } catch (NumberFormatException e) {
                    //エラーの場合、そのまま無視
                }
            }
        } else {
            clear();
            // 必須項目なのでエラーを返す
            if (required && messages.size(id + "_option") == 0) {
                messages.add(id + "_option", new ActionMessage(
                        "EditFilter.message.optionsMustBeSelect"));
            }
        }
        // True only when at least one ID was parsed; values that are all non-numeric give false
        // without any message being added.
        return selectedIdSet.isEmpty() ? false : true;
    }

    /**
     * @exception SmartCabinetException
     */
    @Override
    public Element marshalize(Document dom) throws SmartCabinetException {
        Element elm = super.marshalize(dom);

        StringBuilder idList = new StringBuilder();

        // The separator goes before every ID except the first, so {2, 5} becomes "2,5" with no
        // trailing comma.
        for (Integer opt : selectedIdSet) {
            if (opt == null) {
                continue;
            }

            if (idList.length() != 0) {
                idList.append(",");
            }
            idList.append(opt);
        }

        // Set even when the set is empty, which writes an empty attribute value.
        elm.setAttribute(ATTR_SELECTED_OPTIONS, idList.toString());

        return elm;
    }

    /**
     * @exception SmartCabinetException
     */
    @Override
    public void parseRecordElement(Element elmRecord, SmartCabinet cabinet)
            throws SmartCabinetException {

        super.parseRecordElement(elmRecord, cabinet);

        // DOM getAttribute returns an empty string for a missing attribute; splitting "" yields
        // one empty token, which fails to parse, so the set ends up empty.
        String cs = elmRecord.getAttribute(ATTR_SELECTED_OPTIONS);
        if (cs != null) {
            clear();

            String[] t = cs.split(",");
            for (int i = 0; i < t.length; i++) {
                try {
                    // The Integer constructor does not trim, so the text "2, 5" keeps only 2
                    // because " 5" throws and is dropped.
                    addOptionId(new Integer(t[i]));
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public FormItemFinderCondition getFormItemFinderWorkers(
            FormItemFinder formItemFinder, Session session, SmartCabinet cabinet) {

        try {

            // The cast expects the finder to build a ChoiceDataFinder for this item; any other
            // type throws, which the catch below absorbs.
            ChoiceDataFinder workers = (ChoiceDataFinder) formItemFinder
                    .createWorker(getFormItem(), cabinet);

            for (Number selectedId : selectedIdSet) {
                if (selectedId == null) continue;
                workers.setSelected(selectedId);
            }


            return workers;

        } catch (Exception e) {
            // Any failure is logged and the method returns null, so the caller gets no condition
            // for this record.
            log.error(e.getMessage(), e);
        }


        return null;
    }
}
