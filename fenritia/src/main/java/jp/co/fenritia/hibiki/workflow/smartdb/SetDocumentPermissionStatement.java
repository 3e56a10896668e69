/*
 * Applies layout-block permissions for the AnyUser role to a document record held in a workflow
 * process variable. load reads one child element per permission kind into the settings map. Each
 * element carries a block-id selector or "*", and load rejects a second wildcard or a block ID
 * named twice. check verifies at definition time that the variable is a brd_doc and that the named
 * blocks exist in the binder's form. At run time handle revalidates the selectors, expands the
 * wildcard against the live form, applies each permission, writes the record back and links it to
 * the started activity.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingInvalidActionException;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingInvalidAttributeException;
import jp.co.fenritia.hibiki.workflow.action.statement.WfAbstractStatement;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.hibiki.workflow.role.AnyUser;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

public class SetDocumentPermissionStatement extends WfAbstractStatement {
	/**
	 * Element name of this statement in the workflow action XML, returned by getNodeName.
	 */
	public static final String TAG_NAME = "非担当者レイアウトブロック権限";
	@Override
	public String getNodeName() {
		return TAG_NAME;
	}
    /**
     * Child element names for the four permission kinds; load stores them as settings keys, and
     * handle and the HTML view branch on them.
     */
    private static final String TAGNAME_READ_ONLY = "閲覧可能";
    private static final String TAGNAME_READ_WRITE = "編集可能";
    private static final String TAGNAME_NO_ACCESS = "非公開";
    private static final String TAGNAME_USE_SDB_AUTHORITY = "フォーム定義";
    /**
     * document names the target process variable; block-id holds each child element's block
     * selector.
     */
    private static final String ATTRIBUTE_DOCUMENT = "document";
    private static final String ATTRIBUTE_BLOCK_ID = "block-id";
    
    /**
     * Set from the document attribute in load; check requires it to name a brd_doc variable.
     */
    private String targetDocumentPVar;
	/** キーは権限のタグ名、値はブロックIDの指定（"*" はその他すべてのブロック）。 */
    private Map<String, String> settings = new HashMap<String, String>();
  
	public String getTargetDocumentPVar() {
		return targetDocumentPVar;
	} 

    /**
     * Entries are applied in HashMap order. load keeps block IDs disjoint between settings, and
     * the wildcard only takes unused blocks, so no block receives two settings.
     */
    public void handle(WorkflowContext context) {
        // A null variable value means no document is attached, and this fails the action rather
        // than skipping it.
        String documentValue = (String) context.getPVarValue("brd_doc", targetDocumentPVar);
        if (documentValue == null) {
            throw new ActionErrorException("Document.message.noDocument", "BRD");
        }
        BinderRecord record = new BinderRecord(documentValue);
        AnyUser anyUser = new AnyUser();
        String usesWildCard = null;
        // Collects every explicit block ID seen during validation; the wildcard expansion below
        // excludes these.
        List<Integer> blockIds = new ArrayList<Integer>();

        //入力パラメータの検証
        for (Entry<String, String> setting : settings.entrySet()) {

            //表示・非表示・編集・フォーム定義
            if ("*".equals(setting.getValue())) {
                // Only the first wildcard met is expanded; a later one is only logged here.
                if (usesWildCard != null) {
                    //ワイルドカードの重複はエラーを記録して無視する。
                    context.error("unsupported layout block setting "+setting.getKey()
                            + ": duplicate wildcard *, already used for " + usesWildCard);
                    continue;
                }
                usesWildCard = setting.getKey();
                continue;//展開は後で行う
            }

            // Unlike a duplicate wildcard, an unparsable selector aborts the action. This call is
            // also what fills blockIds with the selector's block IDs.
            if (!record.isValidBlockSelector(setting.getValue(), blockIds)) {
                throw new IllegalArgumentException("unsupported layout block setting "+setting.getKey() + ": " + setting.getValue());
            }
        }

        //ワイルドカードを、他の設定で使われていないブロックIDの一覧に展開する
        Map<String, String> sett = settings;
        // The field is copied, not changed, so "*" survives for later executions and is expanded
        // against the form as it is then. Example: 閲覧可能="1,2" and 非公開="*" with form blocks 1, 2, 3
        // (invisible) and 4 skip 1 and 2 as used and 3 as invisible, giving 非公開="4".
        if (usesWildCard != null) {
            sett = new HashMap<String, String>(settings.size() * 2);
            sett.putAll(settings);
            StringBuilder expanded = new StringBuilder(100);
            try {
                // The binder comes from the record's binder ID; a missing binder, cabinet or form
                // each stops the action with an ActionErrorException.
                Binder binder = BRD.getBinderFactory().loadBinder(record.getBinderId());
                if (binder == null) {
                    throw new ActionErrorException("Document.message.noBinder", "BRD");
                }
                SmartCabinet cabinet = binder.getSmartCabinet();
                if (cabinet == null) {
                    throw new ActionErrorException("Document.message.noForm", "BRD");
                }
                SmartForm form = cabinet.getForm();
                if (form == null) {
                    throw new ActionErrorException("Document.message.noForm", "BRD");
                }
                FormBlockList list = form.getBlockList();
                for (FormBlock b : list.getList()) {
                    if (b.isInvisibleBlock()) {//非表示ブロックは除く
                        continue;
                    }
                    if (blockIds.contains(b.getId())) {//使われているものは除く.
                        continue;
                    }
                    // Builds a comma-separated list such as "4,5"; if every visible block is
                    // already used, it stays empty.
                    if (expanded.length() > 0) {
                        expanded.append(",");
                    }
                    expanded.append(b.getId());
                }
            } catch (BinderException e) {
                // Binder access failures are rethrown unchecked, ending the action.
                throw new RuntimeException("failed to get layout block list for binder "+record.getBinderId(), e);
            }
            // Only the wildcard setting's value is replaced, and only in the copy.
            sett.put(usesWildCard, expanded.toString());
        }
        
        // 設定
        for (Entry<String, String> setting : sett.entrySet()) {
            // Each permission tag maps to a fixed flag pair for AnyUser: true/false for read-only,
            // false/false for no access and true/true for read-write. The form-definition tag
            // calls setBlockInheritPermissions instead, and an unknown tag is only logged, so the
            // other settings still apply.
            if (TAGNAME_READ_ONLY.equals(setting.getKey())) {
                record.setBlockPermissions(setting.getValue(), anyUser, true, false);
            } else if (TAGNAME_NO_ACCESS.equals(setting.getKey())) {
                record.setBlockPermissions(setting.getValue(), anyUser, false, false);
            } else if (TAGNAME_READ_WRITE.equals(setting.getKey())) {
                record.setBlockPermissions(setting.getValue(), anyUser, true, true);
            } else if (TAGNAME_USE_SDB_AUTHORITY.equals(setting.getKey())) { 
                record.setBlockInheritPermissions(setting.getValue());
            } else {
                //権限レベルに対して想定外
                context.error("unsupported layout block setting "+setting.getKey() + ": " + setting.getValue());
            }
        }

        // Stores the record's string form back into the variable, then links the binder and record
        // to the started activity's ID through the Hibernate session.
        context.setPVarValue(targetDocumentPVar, record.toString());
        LinkTables.linkDocumentToPermissions(context.getHibernateSession(), record.getBinderId(), record.getRecordId(), context.getStartedActivity().getId());
    }
    
    /**
     * Runs once when the definition is parsed and fills settings, which handle, check and the HTML
     * view read afterwards. Only the four permission tags are requested, and at least one of them
     * must be present.
     */
    public void load(Node node) throws WfActionXmlParsingException {
        targetDocumentPVar = WfActionUtil.getAttributeValueStrictly(node, ATTRIBUTE_DOCUMENT);
		Map<String, Node> map = WfActionUtil.getChildNodeMap(node,
                                                             TAGNAME_NO_ACCESS, TAGNAME_READ_ONLY, TAGNAME_READ_WRITE, TAGNAME_USE_SDB_AUTHORITY);
        if (map.isEmpty()) {
			throw new WfActionXmlParsingInvalidActionException.NO_CHILDREN(node);
        }
        String usesWildCard = null;
        // Tracks block IDs across all child elements, so an ID named twice, in one selector or in
        // two permission kinds, is rejected. Example: 閲覧可能 block-id="1,2" with 非公開 block-id="2"
        // fails on 2.
        Set<Integer> usedBlockIds = new HashSet<Integer>();
        for(Node n : map.values()) {
            String blockIds = WfActionUtil.getAttributeValueStrictly(n, ATTRIBUTE_BLOCK_ID);
            if ("*".equals(blockIds)) {//他の設定で指定されていないブロックに対する権限設定
                // A second "*" is a definition error here, whereas handle only logs it.
                if (usesWildCard != null) {
                    throw new WfActionXmlParsingInvalidAttributeException.DUPLICATE_VALUE(n, ATTRIBUTE_BLOCK_ID, blockIds);
                }
                usesWildCard = n.getNodeName();
            }
            else {
                List<Integer> newBlocks = new ArrayList<Integer>();
                // A record with IDs -1 serves only to run the selector check; newBlocks receives
                // the IDs that the check collects.
                if (!new BinderRecord(-1L, -1L).isValidBlockSelector(blockIds, newBlocks)) {
                    String key = "WfActionXmlParsingInvalidAttributeException.INVALID_VALUE.type.BLOCK_IDS";
                    // The expected-format text is localized for the error message.
                    String expected = Workflow.MESSAGE_TOOL.get(key, "Wf");

                    throw new WfActionXmlParsingInvalidAttributeException.INVALID_VALUE(n
                                                               , ATTRIBUTE_BLOCK_ID, blockIds, expected);
                }
                for(Integer i : newBlocks) {
                    if (usedBlockIds.contains(i)) {
                        throw new WfActionXmlParsingInvalidAttributeException.DUPLICATE_VALUE(n, ATTRIBUTE_BLOCK_ID, i.toString());
                    }
                    usedBlockIds.add(i);
                }
            }
            // The raw selector string is stored, not the parsed IDs; handle parses it again.
            settings.put(n.getNodeName(), blockIds);
        }
    }

    /**
     * This statement cannot be written back to XML; callers get UnsupportedOperationException.
     */
    public void appendChildNode(Node parent) {
        throw new UnsupportedOperationException();
    }

    /**
     * Definition-time validation: the variable must exist with type brd_doc and resolve to a
     * binder whose cabinet has a form.
     */
    public void check(WorkflowDefinitionContext context) throws ActionErrorException {
        WfPVarDefinition pdef = context.getPVarDefinition(targetDocumentPVar);
        if (pdef == null){
        	throw new ActionErrorException("error.noPVar", "Wf", targetDocumentPVar);
        }
        String type = pdef.getType();
        if (!type.equals("brd_doc")) {
        	throw new ActionErrorException("error.pVarTypeMismatch", "Wf", targetDocumentPVar, "brd_doc", type);
        }
        Binder b = WfActivity_DocumentTask.findBinderForPVar(targetDocumentPVar, context.getProcessDefinitionFacade());
        if (b == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        // A missing cabinet or form is an error, but a BinderException leaves the list null.
        FormBlockList blockList = null;
        try {
            SmartCabinet cabinet = b.getSmartCabinet();
            if (cabinet == null) {
                throw new ActionErrorException("Document.message.noForm", "BRD");
            }
            SmartForm form = cabinet.getForm();
            if (form == null) {
                throw new ActionErrorException("Document.message.noForm", "BRD");
            }
            blockList = form.getBlockList();
        } catch (BinderException e) {
            //ブロック一覧が取得できない場合は null のまま検証する
        }
        List<Integer> ids = new ArrayList<Integer>();
        // Wildcard values are skipped because they only resolve against the form at run time.
        // Every other selector must name blocks the strict check finds, and all IDs it reports
        // missing are joined with commas, e.g. "7,9", into one error.
        for (String value : settings.values()) {
            if (value.equals("*")) {//ワイルドカードは検証しない
                continue;
            }
            Collection<String> errIds = new BinderRecord(-1L, -1L).isValidBlockSelectorStrict(value, ids, blockList);
            if (errIds != null && !errIds.isEmpty()) {
                throw new ActionErrorException("WfActionXmlParsingInvalidAttributeException.BLOCK_NOT_FOUND", "Wf",
                                               StringUtils.join(errIds.iterator(), ','));
            }
        }
        if (ids.isEmpty()) {
            return;
        }
    }

	/**
	 * Builds the HTML summary of the definition from settings alone, without loading the form.
	 */
	public String toLocalizedDefinitionHtml() {
    	StringBuilder sb = new StringBuilder();
        // TreeMap orders rows by numeric block ID, so selector "10,2" lists 2 before 10, where
        // string order would put 10 first.
        Map<Integer, String> map = new TreeMap<Integer, String>();
        String other = null;
        for(Entry<String, String> s : settings.entrySet()) {
            String tagname = s.getKey();
            String blockIdsCsv = s.getValue();
            if ("*".equals(blockIdsCsv)) {//ワイルドカードは「その他」の行として表示する
                other = tagname;
                continue;
            }
            // Each comma-separated part is trimmed and parsed with Integer.parseInt, so a part
            // that is not a plain integer throws NumberFormatException.
            String[] blockIdsAry = StringUtils.stripAll(StringUtils.split(blockIdsCsv, ','));
            for(String blockId:blockIdsAry) {
                map.put(Integer.parseInt(blockId), tagname);
            }
        } 
        
		// Maps label keys and permission tag names to localized text, so each row looks up its
		// label by the tag stored in map or other.
		Map<String, String> htmls = new HashMap<String, String>();
        String PVER = WfActionUtil.getWFActionLiteral(targetDocumentPVar);
        String key = "jp.co.fenritia.hibiki.workflow.smartdb.SetDocumentPermissionStatement-TITLE";
        String html = Workflow.MESSAGE_TOOL.get(key, "Wf", PVER);
        htmls.put("TITLE", html);
        
        String key_o = "jp.co.fenritia.hibiki.workflow.smartdb.SetDocumentPermissionStatement-OTHERS";
        String key_a = "jp.co.fenritia.hibiki.workflow.smartdb.SetDocumentPermissionStatement-ALL";
        // With only the wildcard setting there are no explicit rows, so its row uses the ALL label
        // instead of OTHERS.
        String key1 = map.isEmpty() ? key_a : key_o;
        String html1 = Workflow.MESSAGE_TOOL.get(key1, "Wf");
        htmls.put("OTHER_LABEL", html1);

        htmls.put(TAGNAME_READ_ONLY, Workflow.MESSAGE_TOOL.get("permission.readOnly", "Wf"));
        htmls.put(TAGNAME_READ_WRITE, Workflow.MESSAGE_TOOL.get("permission.readWrite", "Wf"));
        htmls.put(TAGNAME_NO_ACCESS, Workflow.MESSAGE_TOOL.get("permission.none", "Wf"));
        htmls.put(TAGNAME_USE_SDB_AUTHORITY, Workflow.MESSAGE_TOOL.get("permission.useSdb", "Wf"));

        sb.append("<span class=\"WFActionStatement\">\n");
        sb.append(htmls.get("TITLE"));
        
		// The title is always emitted, but the table appears only when settings holds entries.
		if (settings.entrySet().size() != 0) 
		{
			sb.append("<table cellpadding=\"0\" cellspacing=\"1\" class=\"TableListUsual\">\n");
			String t_blockId = "jp.co.fenritia.hibiki.workflow.smartdb.SetDocumentPermissionStatement.LineTile.blockId";
			String t_authority = "jp.co.fenritia.hibiki.workflow.smartdb.SetDocumentPermissionStatement.LineTile.authority";
	        sb.append(" <tr class=\"LineTitle\">\n");
	        sb.append("     <td>"+Workflow.MESSAGE_TOOL.get(t_blockId, "Wf")+"</td>\n");
	        sb.append("     <td >"+Workflow.MESSAGE_TOOL.get(t_authority, "Wf")+"</td>\n");
	        sb.append(" </tr>\n");
	        for(Map.Entry<Integer,String> entry : map.entrySet()) {
	            sb.append(" <tr class=\"LineData\">\n");
	            sb.append("     <td>" + entry.getKey() + "</td>\n");
	            sb.append("     <td>" + htmls.get(entry.getValue()) + "</td>\n");
	            sb.append(" </tr>\n");
	        }
	        // The wildcard row always comes last, after the sorted explicit rows.
	        if (other != null) {
	            sb.append(" <tr class=\"LineData\">\n");
	            sb.append("     <td>"+htmls.get("OTHER_LABEL")+"</td>\n");
	            sb.append("     <td>" + htmls.get(other) + "</td>\n");
	            sb.append(" </tr>\n");
	        }
	        sb.append("</table>\n");
		}
        sb.append("</span>\n");
        return sb.toString();
    }
    
}
