/*
 * Helpers used while configuring a sanction route in a workflow definition. Category paths are
 * found by a depth-first walk from a root category, copying the path at each level. The
 * condition-mapping frame is built as HTML from two sources: the route's branches, fetched for the
 * active account generation, and the form items of the binder behind the activity's target process
 * variable. Saved mappings are restored only when they belong to that binder. Level tabs are built
 * after refreshing the activity's step definitions, carrying saved individual settings over by
 * step id, and a form-item lookup finds an account item in a loaded binder.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteProcessManager;
import jp.co.fenritia.hibiki.smartdb.sanction.condition.ChoiceItemConditionMapping;
import jp.co.fenritia.hibiki.smartdb.sanction.condition.NumberItemConditionMapping;
import jp.co.fenritia.hibiki.smartdb.sanction.condition.SanctionConditionMapping;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionCategory;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranch;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranchDetail;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep;
import jp.co.fenritia.hibiki.workflow.smartdb.Validations;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.form.HtmlInputElement;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.RadioItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

/**
 * 決裁経路設定過程で必要な特殊処理メソッドを提供します。
 */
public class SanctionTool {

    /** メッセージリソース */
    private static final HibikiMessageTool messages = new HibikiMessageTool();

    /**
     * Used only when a binder fails to load in getStartAccountFormItem.
     */
    private static Log log = LogFactory.getLog(SanctionTool.class);

    /**
     * 決裁ルートの属するカテゴリパスを取得します（フォルダ単位フォルダパスさかのぼり処理）。
     * @param route ルート
     * @param root ルートとなるカテゴリ
     * @return カテゴリパス
     */
    public List<SanctionCategory> getCategoryList(SanctionRoute route, SanctionCategory root) {
        // Callers must handle null here, which differs from the one-element list returned for
        // category id 0.
        if (route.getParentId() > 0L) {
            // 分岐（子決裁ルート）の場合、カテゴリは持たない
            return null;
        }

        // The root always heads the path, so a result never starts below it.
        List<SanctionCategory> list = new ArrayList<SanctionCategory>();
        list.add(root);

        if (route.getCategoryId() == 0L) {
            // カテゴリIDが0の場合はルートカテゴリのみのパスを返す。
            return list;
        }

        // Returns null when the id is not found anywhere under the root; e.g. with root→A→B and B
        // having id 5, the result is [root, A, B], while id 9 gives null.
        return _getCategoryList(route.getCategoryId(), root, list);
    }

    /**
     * Depth-first search in which each child gets its own copy of the path so far, so a dead-end
     * branch never leaves entries in the path tried next. The first match wins, and null means the
     * id is not in this subtree.
     */
    private List<SanctionCategory> _getCategoryList(long categoryId, SanctionCategory parent,
            List<SanctionCategory> categoryList) {

        List<SanctionCategory> children = parent.getChildren();

        // A leaf with null children ends that branch, and the caller then tries the next sibling.
        if (children == null) {
            return null;
        }

        for (SanctionCategory c : children) {
            List<SanctionCategory> _categoryList = new ArrayList<SanctionCategory>(categoryList);
            _categoryList.add(c);

            if (c.getCategoryId() == categoryId) {
                return _categoryList;
            }

            List<SanctionCategory> result = _getCategoryList(categoryId, c, _categoryList);

            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     *条件によるルート切り替えの表示枠HTMLを作成して返します。
     */
    public String conditionMappingHtml(WfProcessDefinitionFacade facade, WfActivity_SanctionRoute activity, boolean isView) {
        // Labels come from the BRD_Sanction bundle in the request locale. html is the outer row
        // whose %s receives either an error message or the whole mapping table.
        MessageResources resources = messages.getMessageResources("BRD_Sanction");
        Locale locale = SessionValidator.getRequestLocale();
        String html = "<tr class=\"SanctionSettings_0\"><td nowrap=\"nowrap\" class=\"CellTitle2\">&nbsp;" + resources.getMessage(locale, "SanctionRoute.mapping")
                + "&nbsp;</td><td class=\"CellData\">%s</td></tr>";
        String errMsg = "<div class=\"ErrorMessage\">%s</div>";

        StringBuffer mappingTable = new StringBuffer();
        List<SanctionRouteBranch> branchs = new ArrayList<SanctionRouteBranch>();
        Map<Long, List<SanctionRouteBranchDetail>> detailMap = new HashMap<Long, List<SanctionRouteBranchDetail>>();
        // The manager fills branchs and detailMap as out-parameters; detailMap is keyed by branch
        // route id, as read back below.
        SanctionRouteProcessManager manger = Sanction.getInstance().getSanctionRouteProcessManager();
        try {
            int generationid = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
            manger.getSanctionRouteBranchAndDetail(activity.getRouteId(), generationid, branchs, detailMap);
        } catch (SanctionException e) {
            errMsg = String.format(errMsg, resources.getMessage(locale, "Error.message.noRoute"));
            return String.format(html, errMsg);
        }
        // No branches means there is nothing to map, so no row is emitted at all.
        if (branchs.size() <= 0) {
            return "";
        }

        // The binder comes from the document behind the activity's target process variable, and
        // without it no item choices can be listed.
        Validations.PVarAndDocumentInfo docInfo = Validations.getPVarAndDocumentInfo(facade, activity.getTargetPVarName());
        Binder binder = null;
        if (docInfo != null) {
            binder = docInfo.binder;
        }
        if (binder == null) {
            errMsg = String.format(errMsg, new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noBinder", "BRD"));
            return String.format(html, errMsg);
        }

        SmartForm form = null;
        try {
            form = binder.getSmartCabinet().getForm();
        } catch (BinderException e) {
            errMsg = String.format(errMsg, new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm", "BRD"));
            return String.format(html, errMsg);
        }

        // A null form is reported with the same message as a load failure.
        if (form == null) {
            errMsg = String.format(errMsg, new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm", "BRD"));
            return String.format(html, errMsg);
        }

        List<FormItem> items = form.getItemList();
        // Both selects start with a blank option so an unmapped branch has something to select,
        // and setSelected("") below picks it. Each select is one object, reused and renamed for
        // every branch row.
        HtmlSelectElement numberItemSlt = new HtmlSelectElement();
        numberItemSlt.addOption(new Object[]{"", " "});
        HtmlSelectElement choiceItemSlt = new HtmlSelectElement();
        choiceItemSlt.addOption(new Object[]{"", " "});
        for (FormItem item : items) {
            if (item == null || item.getId() <= 10000) {
                continue; // 最初のデータ定型部分不要
            } else if (item instanceof NumberItem) {
                // The option value is the item handle, or the numeric id when no handle is set;
                // the label is the pretty handle.
                numberItemSlt.addOption(new Object[]{item.getHandle() == null ? Integer.valueOf(item.getId()) : item.getHandle(), item.getPrettyHandle()});
            }else if (item instanceof DynaChangeableLabelItem) {
                DynaChangeableLabelItem dItem = (DynaChangeableLabelItem) item;
                // Dynamic label items are listed as number items only when their data type is 1.
                if(dItem.getDataType() == 1){
                    numberItemSlt.addOption(new Object[]{item.getHandle() == null ? Integer.valueOf(item.getId()) : item.getHandle(), item.getPrettyHandle()});
                }
            } else if (item instanceof SelectItem || item instanceof RadioItem) {
                // itemKey uses the same handle-or-id rule as a string, so it matches the stored
                // mapping value and the names built in the option rows below.
                String itemKey = item.getHandle() == null ? Long.toString(item.getId()) : item.getHandle();
                choiceItemSlt.addOption(new Object[]{itemKey, item.getPrettyHandle()});

                // 選択肢のIdを取得するためにhiddenで埋め込む。
                HtmlInputElement hidden = new HtmlInputElement();
                hidden.setType("hidden").setName("condition_i" +itemKey+ "_optId");
                List<Choice> opts = new ArrayList<Choice>();
                if(item instanceof RadioItem){
                    opts = ((RadioItem) item).getOptionMapList();
                }else if(item instanceof SelectItem) {
                    opts = ((SelectItem) item).getOptionMapList();
                }
                // One hidden element is reused. StringBuffer.append(Object) converts it to text
                // immediately, so each option id is written as its own hidden input before the
                // next setValue.
                for(Choice opt : opts){
                    hidden.setValue(Long.toString(opt.getId()));
                    mappingTable.append(hidden);
                }
            }
        }

        Map<Long, SanctionConditionMapping> conditionMappings = activity.getConditionMappings();

        // BinderのIdをhiddenで埋め込む
        mappingTable.append(new HtmlInputElement().setType("hidden").setName("condition_binderId").setValue(Long.toString(binder.getId())));
        // 枠HTMLの作成
        mappingTable.append("<table id=\"conditionMapping\" class=\"operationButton\" cellspacing=\"2\" cellpadding=\"0\" border=\"0\" width=\"100%\">");
        mappingTable.append("<tbody>");

        // ラベルHTMLの作成
        String header = "<tr>"
            + "<td align=\"center\" style=\"background:#CCCCCC;\">%s</td>"
            + "<td align=\"center\" style=\"background:#CCCCCC;\">%s</td>"
            + "<td align=\"center\" style=\"background:#CCCCCC;\">%s</td>"
            + "<td align=\"center\" style=\"background:#CCCCCC;\"></td>"
            + "</tr>";

        mappingTable.append(String.format(header,
                resources.getMessage(locale, "SanctionRoute.mapping.branchTitle"),
                resources.getMessage(locale, "SanctionRoute.mapping.branchPattern"),
                resources.getMessage(locale, "SanctionRoute.mapping.itemMapping")));

        // 以下、枠HTMLの作成
        String tr = "<tr class=\"brmt_bg01\"><td>%s</td><td>%s</td><td>%s</td><td></td></tr>";

        // Each branch yields rows according to its type: 0 gives one number-item row, 1 gives a
        // choice-item row plus option rows, and other types add nothing.
        for (int i = 0; i < branchs.size(); i++){
            int idx = i;
            SanctionRouteBranch branch = branchs.get(i);
            if(branch.getType() == 0){
                String strId = Long.toString(branch.getRouteId());
                String type = resources.getMessage(locale, "SanctionRoute.title.branchPattern1");
                String title = StringFormatter.escapeXml(branch.getTitle());
                String strNumberItemSlt = "";
                // The name joins the route id and the row index, e.g. route 42 at index 3 gives
                // condition_number_r42_3, which keeps the reused select distinct per row.
                numberItemSlt.setName("condition_number_r" + strId +"_" + idx);
                // Reset first, or the previous row's selection would leak into this row through
                // the shared select.
                numberItemSlt.setSelected("");
                SanctionConditionMapping conditionMapping = conditionMappings.get(branch.getRouteId());
                if (conditionMapping != null && conditionMapping instanceof NumberItemConditionMapping) {
                    NumberItemConditionMapping numberConditionMapping = (NumberItemConditionMapping)conditionMapping;
                    // A saved mapping is restored only when it was made for this binder; otherwise
                    // the blank option stays.
                    if (binder.getId() == numberConditionMapping.getBinderId()) {
                        numberItemSlt.setSelected(numberConditionMapping.getMappingValue());
                    }
                }
                // View mode prints the mapped item's escaped pretty handle as text, looked up by
                // the stored mapping value, while edit mode prints the select.
                if (isView) {
                    if (conditionMapping != null && conditionMapping instanceof NumberItemConditionMapping) {
                        FormItem item = form.findItem(conditionMapping.getMappingValue().toString());
                        if (item != null) {
                            strNumberItemSlt = StringFormatter.escapeXml(item.getPrettyHandle());
                        }
                    }
                } else {
                    strNumberItemSlt = numberItemSlt.toString();
                }
                // 数値データ項目
                mappingTable.append(String.format(tr, title, type, strNumberItemSlt, ""));
            }else if(branch.getType() == 1){
                // 選択肢データ項目
                String strId = Long.toString(branch.getRouteId());
                String type = resources.getMessage(locale, "SanctionRoute.title.branchPattern2");
                String title = StringFormatter.escapeXml(branch.getTitle());
                choiceItemSlt.setName("condition_choice_r" + strId+ "_"  + idx);
                // 選択変更時に[選択肢の組み込み分]を呼び出すように。
                choiceItemSlt.setOnchange("onchangeCoditionChoiceItem(" +  idx + "," + branch.getRouteId() + ", this.value)");
                choiceItemSlt.setSelected("");
                String selected = "";
                String strChoiceItemSlt = "";
                SanctionConditionMapping conditionMapping = conditionMappings.get(branch.getRouteId());
                ChoiceItemConditionMapping choiceconditionMapping = null;
                if (conditionMapping != null && conditionMapping instanceof ChoiceItemConditionMapping) {
                    choiceconditionMapping = (ChoiceItemConditionMapping)conditionMapping;
                    if (binder.getId() == choiceconditionMapping.getBinderId()) {
                        // For choice mappings the stored value is the item key as a string;
                        // selected stays empty when nothing for this binder is saved.
                        selected = (String) conditionMapping.getMappingValue();
                        choiceItemSlt.setSelected(selected);
                    }
                }
                if (isView) {
                    if (conditionMapping != null && conditionMapping instanceof ChoiceItemConditionMapping) {
                        FormItem item = form.findItem(conditionMapping.getMappingValue().toString());
                        if (item != null) {
                            strChoiceItemSlt = StringFormatter.escapeXml(item.getPrettyHandle());
                        }
                    }
                } else {
                    strChoiceItemSlt = choiceItemSlt.toString();
                }
                mappingTable.append(String.format(tr, title, type, strChoiceItemSlt));

                // 選択肢分岐の場合、選択肢のデータと紐付けルートのリストを埋め込む(table)
                String tr2 = "<tr class=\"brmt_bg02\" name=\"%s\" style=\"display:%s;\"idx=\"" + idx + "\"><td></td><td></td><td>%s</td><td>%s</td></tr>";

                // Without branch details there are no target routes, so no option rows are
                // written.
                List<SanctionRouteBranchDetail> details = detailMap.get(branch.getRouteId());
                if(details != null){
                    // Every form item is visited, but only radio and select items have options, so
                    // only they produce rows. E.g. a select with 3 options on a branch with 2
                    // detail routes gives 3 rows, each holding a 2-choice select.
                    for(FormItem item : items){
                        String itemKey = item.getHandle() == null ? Long.toString(item.getId()) : item.getHandle();
                        String display =  selected.equals(itemKey) ? "" : "none";
                        //選択肢
                        List<Choice> opts = new ArrayList<Choice>();
                        if(item instanceof RadioItem){
                            opts = ((RadioItem) item).getOptionMapList();
                        }else if(item instanceof SelectItem) {
                            opts = ((SelectItem) item).getOptionMapList();
                        }
                        for(Choice opt : opts){
                            HtmlSelectElement optSelect = new HtmlSelectElement();
                            String strOptSelect = "";
                            for(SanctionRouteBranchDetail detail : details){
                                // 分岐先ルートを選択肢として追加する
                                optSelect.addOption(new Object[]{detail.getRouteId(), detail.getParam1()});
                            }
                            // Each option defaults to the branch's default route, and a saved
                            // option mapping overrides this below.
                            optSelect.setSelected(branch.getDefaultRouteId());
                            // セレクトボックス毎に、選択肢Idを付与
                            optSelect.setName("condition_choice_opt_r" + branch.getRouteId()+ "_i"+itemKey +"_o" + opt.getId());
                            // The saved per-option route is applied only for the mapping's own
                            // binder and the selected item.
                            if(choiceconditionMapping != null && binder.getId() == choiceconditionMapping.getBinderId() && selected.equals(itemKey)){
                                Map<Integer, Long> optMapping = choiceconditionMapping.getOptionMapping();
                                if(optMapping != null){
                                    Long routeId = optMapping.get(opt.getId());
                                    if(routeId != null){
                                        optSelect.setSelected(routeId);
                                        // In view mode the text is the param1 of the detail whose
                                        // route id matches, and it stays empty when none matches.
                                        if (isView) {
                                            for (SanctionRouteBranchDetail detail : details) {
                                                if (detail.getRouteId() == routeId.longValue()) {
                                                    strOptSelect = StringFormatter.escapeXml(detail.getParam1());
                                                }
                                            }
                                        } else {
                                            strOptSelect = optSelect.toString();
                                        }
                                    }
                                }
                            }
                            String trName = "condition_opt_r" + branch.getRouteId() + "_" + itemKey;
                            // strOptSelect is used only in view mode, where it is empty for
                            // options without a saved route; edit mode always writes the full
                            // select.
                            if (isView) {
                                mappingTable.append(String.format(tr2, trName, display, StringFormatter.escapeXml(opt.getName()), strOptSelect));
                            } else {
                                mappingTable.append(String.format(tr2, trName, display, StringFormatter.escapeXml(opt.getName()), optSelect));
                            }
                        }
                    }
                }
            }
        }

        mappingTable.append("</tbody></table>");
        // The table, with the hidden fields written before it, fills the outer row template.
        return String.format(html, mappingTable.toString());
    }


    /**
     * レベル選択タブのHTMLを作成して返します。
     */
    public String levelTabsHtml(WfProcessDefinitionFacade facade, WfActivity_SanctionRoute activity) {
        // Step definitions are rebuilt from the route as it is now, for the active account
        // generation. A null result from getDistinctStepDefs yields no tabs.
        int generationId = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
        List<ActivityStep> currentStepDefs = activity.getDistinctStepDefs(activity.getRouteId(), generationId);
        if (currentStepDefs == null) {
            return "";
        }
        List<ActivityStep> savedStepDefs = activity.getStepDefs();
        // Saved steps are matched by id, so a step still in the route keeps its individual
        // settings, new steps start fresh, and removed ones are dropped.
        for (int i = 0; i < currentStepDefs.size(); i++){
            ActivityStep currentStepDef = currentStepDefs.get(i);
            ActivityStep savedStepDef = getSavedStepDef(savedStepDefs, currentStepDef.getId());
            if(savedStepDef != null){
                copyIndividualSettings(savedStepDef, currentStepDef);
            }
        }
        // Building the tabs replaces the activity's stored step definitions as a side effect.
        activity.setStepDefs(currentStepDefs);
        StringBuffer html = new StringBuffer();
        // Tab indexes are 1-based, so three steps give tab.toPage(1) through tab.toPage(3).
        int index = 1;
        for(ActivityStep stepDef : activity.getStepDefs()){
            html.append("<li style='white-space:nowrap;'><a href='javascript:void(0)' onclick='tab.toPage(" + index + "); return false;'><span>");
            // Step names are escaped because they go into HTML text.
            html.append(StringFormatter.escapeXml(stepDef.getStepName()));
            html.append("</span></a></li>");
            index++;
        }
        return html.toString();
    }

    /**
     * 個別設定ステップ詳細を更新する。
     * */
    protected void copyIndividualSettings(ActivityStep from, ActivityStep to){
        // Nothing is copied when the source step does not use individual settings, so the target
        // keeps what it had.
        if(from != null && from.getUseIndividualSetting()){
            to.setComment(from.getComment());
            to.setAskedForComment(from.isAskedForComment());
            to.setAskedForCommentMail(from.isAskedForCommentMail());
            to.setMessage(from.getMessage());
            to.setLayoutBlockSettings(from.getLayoutBlockSettings());
            to.setExternalDocumentSettings(from.getExternalDocumentSettings());
            to.setUseIndividualSetting(from.getUseIndividualSetting());
        }
    }



    /**
     * Linear search that returns the first saved step with the id, or null for a null list or no
     * match.
     */
    private ActivityStep getSavedStepDef(List<ActivityStep> savedStepDefs, long id){
        if(savedStepDefs == null){
            return null;
        }
        for(ActivityStep saved : savedStepDefs){
            if (saved.getId() == id){
                return saved;
            }
        }
        return null;
    }

    /**
     * Finds an AccountList or AccountChoice item with the given id in the binder's form, or
     * returns null.
     */
    public FormItem getStartAccountFormItem(long binderId, long itemId) {
        try{
            Binder binder = BRD.getBinderFactory().loadBinder(binderId);
            // A null binder or form yields null; getForm is called again inside.
            if ( binder != null && binder.getSmartCabinet().getForm() != null) {
                List<FormItem> items = binder.getSmartCabinet().getForm().getItemList();
                if( items != null ){
                    for(FormItem item : items){
                        // getTypeDescriptor must be non-null here, because equals is called on it.
                        if (item.getTypeDescriptor().equals("AccountList") ||
                            item.getTypeDescriptor().equals("AccountChoice")) {
                            if (itemId == item.getId()) {
                                FormBlock containerBlock = ((AbstractFormItem)item).getBlock();
                                // The container block's class is compared by name, excluding items
                                // in a ListTypeLayoutBlock; such an item falls through and the
                                // loop continues.
                                if(! containerBlock.getClass().getName().equals("jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeLayoutBlock")){ // ListBarは除く
                                    return item;
                                }
                            }
                        }
                    }
                }
            }
        } catch (BinderException e) {
            // A load failure is only logged at info level, and the method returns null, the same
            // as when nothing is found.
            log.info("Failed load binder id:" + binderId);
        }
        return null;
    }
}
