/*
 * Maps the XML node names of workflow action definitions to factories that build action objects,
 * and supplies the DOM helpers those objects use to read and write their own XML. A static table,
 * filled once at class load by addMap, links each node name and alias to a factory.
 * createConcreteInstanace looks up a node's name in that table, and the factory creates,
 * type-checks and loads the instance, whose loading in turn uses the child-node helpers here to
 * parse its arguments. The reverse path, toXmlDocument and toXMLString, has the action append its
 * own nodes under a new root element. Further helpers build localized HTML descriptions of actions
 * and check, against a WorkflowDefinitionContext, that a process variable, value type, activity
 * kind or event handler permits a given action.
 */
package jp.co.fenritia.hibiki.workflow.action;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.function.WfAccountFunction_calcWithAccounts;
import jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToAccount;
import jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToNumber;
import jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToString;
import jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_isExecutedAllRows;
import jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_logicOperation;
import jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_not;
import jp.co.fenritia.hibiki.workflow.action.function.WfFunction_cast;
import jp.co.fenritia.hibiki.workflow.action.function.WfFunction_getPVar;
import jp.co.fenritia.hibiki.workflow.action.function.WfNumberFunction_calcWithOneNumber;
import jp.co.fenritia.hibiki.workflow.action.function.WfNumberFunction_calcWithTwoNumbers;
import jp.co.fenritia.hibiki.workflow.action.function.WfStringFunction_IseSoapCustomFunction;
import jp.co.fenritia.hibiki.workflow.action.function.WfStringFunction_convertWithStrings;
import jp.co.fenritia.hibiki.workflow.action.function.WfStringFunction_getSourceActivityInfo;
import jp.co.fenritia.hibiki.workflow.action.function.WfStringFunction_ognl;
import jp.co.fenritia.hibiki.workflow.action.function.constant.WfAccountConstant;
import jp.co.fenritia.hibiki.workflow.action.function.constant.WfBooleanConstant;
import jp.co.fenritia.hibiki.workflow.action.function.constant.WfNumberConstant;
import jp.co.fenritia.hibiki.workflow.action.function.constant.WfRoleConstant;
import jp.co.fenritia.hibiki.workflow.action.function.constant.WfStringConstant;
import jp.co.fenritia.hibiki.workflow.action.statement.WfAbstractStatement;
import jp.co.fenritia.hibiki.workflow.action.statement.WfBranchStatement_If;
import jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_SetEndCode;
import jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_abortProcess;
import jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_changeParticipants;
import jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_finishActivity;
import jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_js;
import jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_ognl;
import jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_setPVar;
import jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_throwException;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivityUtil;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.hibiki.workflow.smartdb.AddAccountsStatement;
import jp.co.fenritia.hibiki.workflow.smartdb.CreateDocumentStatement;
import jp.co.fenritia.hibiki.workflow.smartdb.DocumentRecalcStatement;
import jp.co.fenritia.hibiki.workflow.smartdb.LookupDataFunction;
import jp.co.fenritia.hibiki.workflow.smartdb.LookupDynaStringFunction;
import jp.co.fenritia.hibiki.workflow.smartdb.RemoveAccountsStatement;
import jp.co.fenritia.hibiki.workflow.smartdb.SendMailStatement;
import jp.co.fenritia.hibiki.workflow.smartdb.SetDocumentDataStatement;
import jp.co.fenritia.hibiki.workflow.smartdb.SetDocumentPermissionStatement;
import jp.co.fenritia.hibiki.workflow.smartdb.SetDocumentTransactionStatement;
import jp.co.fenritia.hibiki.workflow.util.WfXmlUtil;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WfActionUtil {
	
	/**
	 * Keyed by each registered node name and alias, after trimming, so one factory can sit under
	 * several keys. Only addMap writes it, during static initialization; createConcreteInstanace
	 * and main read it. HashMap.put overwrites, so when two classes declare the same tag, the one
	 * registered later wins.
	 */
	static Map<String,WfActionXmlLoadableFactory> mapTagToType = new HashMap<String,WfActionXmlLoadableFactory>();
	
	static {
		// Registration order matters only for tag collisions, where a later entry replaces an
		// earlier one. A plain class is wrapped in a DefaultFactory. Any class that cannot be
		// instantiated here makes the static initializer fail, so the whole class then fails to
		// load.
		addMap(WfBranchStatement_If.class);
		addMap(WfStatement_SetEndCode.class);
		addMap(WfStatement_setPVar.class);
		addMap(WfStatement_finishActivity.class);
		addMap(WfStatement_abortProcess.class);
		addMap(WfStatement_throwException.class);
		addMap(WfStatement_changeParticipants.INSERT_PRINCIPAL.class);
		addMap(WfStatement_changeParticipants.INSERT_PROXY.class);
		addMap(WfStatement_changeParticipants.UPDATE_PRINCIPAL.class);
		addMap(WfStatement_changeParticipants.UPDATE_PROXY.class);
		// Registered as a factory object rather than a class. Nodes with its tags are loaded by
		// that factory's own load, and its getLoadableClasses decides which node names map to it.
		addMap(new WfFunction_getPVar.Factory());
		addMap(WfFunction_cast.ToNumber.class);
		addMap(WfFunction_cast.ToString.class);
		addMap(WfFunction_cast.ToAccount.class);
		addMap(WfBooleanFunction_compareToNumber.EQ.class);
		addMap(WfBooleanFunction_compareToNumber.NE.class);
		addMap(WfBooleanFunction_compareToNumber.GT.class);
		addMap(WfBooleanFunction_compareToNumber.GE.class);
		addMap(WfBooleanFunction_compareToNumber.LT.class);
		addMap(WfBooleanFunction_compareToNumber.LE.class);
		addMap(WfBooleanFunction_compareToString.EQ.class);
		addMap(WfBooleanFunction_compareToString.NE.class);
		addMap(WfBooleanFunction_compareToString.CONTAINS.class);
		addMap(WfBooleanFunction_compareToString.MATCHES.class);
		addMap(WfBooleanFunction_logicOperation.AND.class);
		addMap(WfBooleanFunction_logicOperation.OR.class);
		addMap(WfBooleanFunction_not.class);
		addMap(WfBooleanFunction_compareToAccount.EQUALS.class);
		addMap(WfBooleanFunction_compareToAccount.INDIRECTLY.class);
		addMap(WfBooleanFunction_compareToAccount.PRIMARY.class);
		addMap(WfBooleanFunction_isExecutedAllRows.class);
		addMap(WfNumberFunction_calcWithTwoNumbers.ADD.class);
		addMap(WfNumberFunction_calcWithTwoNumbers.DIVIDE.class);
		addMap(WfNumberFunction_calcWithTwoNumbers.MULTIPLY.class);
		addMap(WfNumberFunction_calcWithTwoNumbers.REMAINDER.class);
		addMap(WfNumberFunction_calcWithTwoNumbers.SUBTRACT.class);
		addMap(WfNumberFunction_calcWithOneNumber.ROUND0.class);
		addMap(WfStringFunction_convertWithStrings.CONCAT.class);
		addMap(WfAccountFunction_calcWithAccounts.CONCATENATE.class);
		addMap(WfAccountFunction_calcWithAccounts.PRIMARY_GROUP.class);
		addMap(WfBooleanConstant.class);
		addMap(WfNumberConstant.class);
		addMap(WfStringConstant.class);
		addMap(WfAccountConstant.class);
		// スマートDBアクションの登録
		addMap(CreateDocumentStatement.class);                // 文書作成
		// Also registered through its own factory object, like the getPVar entry above.
		addMap(new LookupDataFunction.Factory());
		addMap(SetDocumentPermissionStatement.class);         // 文書アクセス権限の設定
		addMap(SetDocumentDataStatement.class);               // 文書データの設定
		addMap(LookupDynaStringFunction.class);
		addMap(SetDocumentTransactionStatement.class);        // 文書トランザクションの設定
		addMap(DocumentRecalcStatement.class);                // 文書再計算
		addMap(AddAccountsStatement.class);
		addMap(RemoveAccountsStatement.class);
		addMap(SendMailStatement.class);
		addMap(WfRoleConstant.PROCESS_STARTER.class);         // プロセス開始者
		addMap(WfRoleConstant.PREVIOUS_TASK_EXECUTOR.class);  // 前タスク実行者
		addMap(WfRoleConstant.ASSIGNED_PRINCIPAL.class);      // 担当本務者
		addMap(WfRoleConstant.ASSIGNED_PRINCIPAL_OR_PROXY.class);  // 担当本務者兼担当代行者
		addMap(WfRoleConstant.ASSIGNED_PROXY.class);          // 担当代行者
		addMap(WfRoleConstant.CURRENT_EXECUTOR.class);        // 現在のタスク実行者
		addMap(WfRoleConstant.EXECUTED_PRINCIPAL_OR_PROXY.class);
		addMap(WfRoleConstant.SUPERIOR.class);                // 上長
		addMap(WfRoleConstant.SUPERIOR_PROXY.class);          // 上長代行者
		addMap(WfRoleConstant.STARTER_SUPERIOR.class);        // 申請者上長
		addMap(WfRoleConstant.STARTER_SUPERIOR_PROXY.class);  // 申請者上長代行者
		addMap(WfRoleConstant.WAITING_PRINCIPAL_OR_PROXY.class);  // 待ち本務者兼待ち代行者
		addMap(WfRoleConstant.PDEF_STARTER.class);            // プロセス定義申請ロール
		addMap(WfRoleConstant.PDEF_VIEWER.class);             // プロセス定義閲覧ロール
		addMap(WfRoleConstant.PDEF_ADMIN.class);              // プロセス定義管理ロール
		addMap(WfRoleConstant.INSTANCE_ADMIN.class);          // ワークフロー管理ロール
		addMap(WfRoleConstant.INSTANCE_EXTRA_VIEWER.class);  // ワークフロー拡張閲覧ロール
		addMap(WfRoleConstant.BINDER_ADMIN.class);            // バインダ定義管理ロール
		addMap(WfRoleConstant.DOCUMENT_MANAGER.class);        // 文書管理ロール
		addMap(WfRoleConstant.FORM_DESIGNER.class);           // フォーム管理ロール
		addMap(WfRoleConstant.REG_ACCOUNT.class);             // 登録アカウントロール
		addMap(WfRoleConstant.START_BINDER_ADMIN.class);      // 申請対象バインダ管理ロール
		addMap(WfRoleConstant.START_REG_ACCOUNT.class);       // 申請対象登録アカウント
		addMap(WfRoleConstant.SANCTION_STEP_PRINCIPAL.class); // 承認経路 本務者
		addMap(WfRoleConstant.SANCTION_STEP_PROXY.class);     // 承認経路 代行者
		addMap(WfStringFunction_getSourceActivityInfo.TURNDOWN_ACTIVITY_ID.class);
		addMap(WfStringFunction_getSourceActivityInfo.TURNDOWN_ACTIVITY_NAME.class);
		addMap(WfStringFunction_getSourceActivityInfo.TURNDOWN_ACTIVITY_SANCTION_LEVEL_NAME.class);
		addMap(WfStringFunction_getSourceActivityInfo.REGAIN_ACTIVITY_ID.class);
		addMap(WfStringFunction_getSourceActivityInfo.REGAIN_ACTIVITY_NAME.class);
		addMap(WfStringFunction_getSourceActivityInfo.REGAIN_ACTIVITY_SANCTION_LEVEL_NAME.class);
		addMap(WfStringFunction_IseSoapCustomFunction.class);
		addMap(WfStatement_js.class);
		addMap(WfStatement_ognl.class);
		addMap(WfStringFunction_ognl.class);
	}
	
	/**
	 * Factory for registered classes that have no loader of their own: it instantiates the class
	 * reflectively and lets the new instance read the node.
	 */
	private static class DefaultFactory implements WfActionXmlLoadableFactory {
		
		/**
		 * Concrete class created on each load. It needs an accessible no-argument constructor for
		 * Class.newInstance to succeed.
		 */
		private final Class<? extends WfActionXmlLoadable> clazz;
		
		private DefaultFactory(Class<? extends WfActionXmlLoadable> clazz) {
			this.clazz = clazz;
		}
		
		/**
		 * A fresh instance is made for every node, so loaded actions share no state through this
		 * factory. Reflection failures surface as unchecked RuntimeExceptions, not as
		 * WfActionXmlParsingException.
		 */
		public WfActionXmlLoadable load(Node node, Class<? extends WfActionXmlLoadable> expected)
				throws WfActionXmlParsingException {
			
			WfActionXmlLoadable ins = null;
			try {
				ins = clazz.newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			
			// The type check runs before ins.load. A node whose class is not of the expected kind,
			// such as a number constant where a statement is required, is therefore rejected with
			// INVALID_CHILD without being parsed.
			if (!expected.isInstance(ins)) {
				throw new WfActionXmlParsingInvalidActionException.INVALID_CHILD(node, expected);
			}
			
			ins.load(node);
			return ins;
		}

		/**
		 * Always a one-element list. addMap iterates it to find the node names to register.
		 */
		public List<Class<? extends WfActionXmlLoadable>> getLoadableClasses() {
			List<Class<? extends WfActionXmlLoadable>> list = 
				new ArrayList<Class<? extends WfActionXmlLoadable>>();
			list.add(clazz);
			return list;
		}
	}
	
	/**
	 * Wraps a plain class in a DefaultFactory and registers it under that class's names.
	 */
	private static void addMap(Class<? extends WfActionXmlLoadable> clazz) {
		addMap(new DefaultFactory(clazz));
	}
	
	/**
	 * For every class the factory reports, a throwaway instance is built only to ask for its node
	 * name and aliases, and each name is then mapped to the factory. An instantiation failure
	 * carries the class name in the message, which identifies the failing registration.
	 */
	private static void addMap(WfActionXmlLoadableFactory fact) {
		for (Class<? extends WfActionXmlLoadable> clazz : fact.getLoadableClasses()) {
			WfActionXmlLoadable action;
			try {
				action = clazz.newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(
						"アクションのクラス("+clazz.getName()+")の生成に失敗しました！", e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(
						"アクションのクラス("+clazz.getName()+")の生成に失敗しました！", e);
			}
			
			List<String> names = new ArrayList<String>();
			names.add(action.getNodeName());
			String[] alias = action.getAliasNodeNames();
			// A null alias array means the class has no aliases, so only its main node name is
			// registered.
			if (alias != null) names.addAll(Arrays.asList(alias));
			
			for (String tagName : names) {
				// Names are trimmed before use as keys, so surrounding whitespace in a declared
				// name or alias does not change the tag it matches.
				tagName = StringUtils.trim(tagName);
				mapTagToType.put(tagName, fact);
			}
		}
	}
	
	/**
	 * The order of the checks decides the result for a class that implements several value
	 * interfaces. WfStringValue is tested first and WfValue last, so a WfStringValue
	 * implementation gets the String label even though it also matches WfValue. The chosen key is
	 * resolved through Workflow.MESSAGE_TOOL under Wf. A class matching none of the checks gets
	 * its fully qualified class name instead.
	 */
	public static String getTagCategoryName(Class<?> clazz) {
		String key = null;
		if (WfStringValue.class.isAssignableFrom(clazz)) {
			key = "jp.co.fenritia.hibiki.workflow.action.WfActionUtil.TYPENAME.String";
		} else if (WfAccountValue.class.isAssignableFrom(clazz)) {
			key = "jp.co.fenritia.hibiki.workflow.action.WfActionUtil.TYPENAME.Account";
		} else if (WfNumberValue.class.isAssignableFrom(clazz)) {
			key = "jp.co.fenritia.hibiki.workflow.action.WfActionUtil.TYPENAME.Number";
		} else if (WfBooleanValue.class.isAssignableFrom(clazz)) { 
			key = "jp.co.fenritia.hibiki.workflow.action.WfActionUtil.TYPENAME.Boolean";
		} else if (WfAbstractStatement.class.isAssignableFrom(clazz)) {
			key = "jp.co.fenritia.hibiki.workflow.action.WfActionUtil.TYPENAME.Statement";
		} else if (WfValue.class.isAssignableFrom(clazz)) {
			key = "jp.co.fenritia.hibiki.workflow.action.WfActionUtil.TYPENAME.Value";
		}
		if (key == null) return clazz.getName();
		return Workflow.MESSAGE_TOOL.get(key, "Wf");
	}
	
	/**
	 * nodeからそのクラスのインスタンスを生成する。
	 * 
	 * @param <E>
	 * @param node
	 * @param expected 要求される戻り値のクラス
	 * @return
	 * @throws 次のものを投げる
	 * <UL>
	 * <LI>このノードが要求された型を返さないものだった場合は、WfActionXmlParsingInvalidActionException
	 * <LI>このノードから内部的に生成されるアクションのロード処理に失敗した場合は、それなりに…
	 * </UL>
	 */
	@SuppressWarnings("unchecked")
	public static <E extends WfActionXmlLoadable> E createConcreteInstanace(
			Node node, Class<E> expected) throws WfActionXmlParsingException {
		String tagName;
		// Only element and text nodes are dispatched, with the DOM node name as the lookup key in
		// mapTagToType. Any other node kind raises IllegalArgumentException rather than a parsing
		// exception.
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
		case Node.TEXT_NODE:
			tagName = node.getNodeName();
			WfActionXmlLoadableFactory fact = mapTagToType.get(tagName);
			if (fact == null) {
				throw new WfActionXmlParsingInvalidActionException.UNKNOWN_ACTION(node, expected);
			}
			WfActionXmlLoadable ins = fact.load(node, expected);
			// Unchecked cast. For a DefaultFactory, load has already verified expected.isInstance,
			// so the cast matches the instance.
			return (E)ins;
		default:
			throw new IllegalArgumentException(
					"node (type:"+node.getNodeType()+"/name:"+node.getNodeName()+")"+
					" is invalid!");
		}
	}
	
	/**
	 * parentの子ノードからステートメントのリストを生成する。<BR>
	 * コメントノードと空白文字だけのTextNodeは無視される。<BR>
	 * 
	 */
	public static WfStatementList createStatementList(Node parent) throws WfActionXmlParsingException {
		// Unlike createChildNodeListStrictly, an empty parent is allowed and yields an empty list.
		// Children keep document order, and each must load as a WfAbstractStatement, or parsing
		// stops with an exception.
		WfStatementList list = new WfStatementList();
		List<Node> children = getAvailableChildNodeList(parent);
		for (Node child : children) {
			WfAbstractStatement statement = createConcreteInstanace(child, WfAbstractStatement.class);
			list.add(statement);
		}
		return list;
	}
	
	/**
	 * parent以下のnodeからexpectedのクラスのインスタンスを複数生成する。<BR>
	 * 子ノードが無い場合や要求される戻り値のクラスでない場合は、WfActionXmlParsingInvalidActionExceptionが投げられる。<BR>
	 * コメントノードと空白文字だけのTextNodeは無視される。<BR>
	 * 
	 * 
	 * @param <E>
	 * @param parent
	 * @param expected 要求される戻り値のクラス
	 * @return
	 * @throws WfActionXmlParsingException 
	 */
	public static <E extends WfActionXmlLoadable> List<E> createChildNodeListStrictly(
			Node parent,Class<E> expected) throws WfActionXmlParsingException {
		List<Node> children = getAvailableChildNodeList(parent);
		// Zero usable children is an error here, and that includes a parent holding only comments
		// or whitespace.
		if (children.size() == 0) {
			throw new WfActionXmlParsingInvalidActionException.NO_CHILDREN(parent);
		}
		List<E> elements = new ArrayList<E>();
		// Results follow document order, and the first child that fails to load aborts the whole
		// list.
		for (int i = 0; i < children.size(); i++) {
			elements.add(createConcreteInstanace(children.get(i), expected));
		}
		return elements;
	}
	

	/**
	 * Exactly one usable child is required: none fails inside createChildNodeListStrictly with
	 * NO_CHILDREN, and two or more fail here. All children are loaded before they are counted, so
	 * a load error in any of them is reported ahead of the count error.
	 */
	public static <E extends WfActionXmlLoadable> E createChildNodeStrictly(
			Node parent,Class<E> expected) throws WfActionXmlParsingException {
		List<E> elements = createChildNodeListStrictly(parent, expected);
		if (elements.size() > 1) {
			throw new WfActionXmlParsingInvalidActionException.MORE_THAN_ONE_CHILDREN(parent, 1);
		}
		// elements is never empty here, since the strict list call throws when there are no
		// children.
		return elements.get(0);
	}
	
	/**
	 * Central filter behind every child helper in this class. Elements are kept in document order,
	 * comments are dropped and whitespace-only text is skipped. Text with real content is an
	 * error: its node value is first replaced by the stripped text, so the exception shows it
	 * without surrounding whitespace, and the DOM stays changed. Any other node kind, such as
	 * CDATA or a processing instruction, is rejected too.
	 */
	private static List<Node> getAvailableChildNodeList(Node parent) 
			throws WfActionXmlParsingInvalidActionException {
		List<Node> list = new ArrayList<Node>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				list.add(child);
				break;
			case Node.TEXT_NODE:
				String text = StringUtils.stripToNull(child.getNodeValue());
				// continue applies to the for loop, so it moves on to the next child.
				if (text == null) continue;
				child.setNodeValue(text);
				throw new WfActionXmlParsingInvalidActionException.INVALID_NODE_TYPE(child);
			case Node.COMMENT_NODE:
				break;
			default:
				throw new WfActionXmlParsingInvalidActionException.INVALID_NODE_TYPE(child);
			}
		}
		return list;
	}
	
	/**
	 * 同じ子ノードが複数あるとエラー。子ノードがcomment以外のエレメントノードでない場合もエラー。<BR>
	 * 
	 * @param parent
	 * @param allowedNodeNames
	 * @return
	 * @throws WfActionXmlParsingInvalidActionException
	 */
	public static Map<String,Node> getChildNodeMap(Node parent,String... allowedNodeNames)
			throws WfActionXmlParsingInvalidActionException {
		// An empty allowedNodeNames array turns the name check off, so any element name is
		// accepted, but a repeated name is still a DUPLICATED error. Example: with allowed names a
		// and b, children a, b, a fail on the second a, and a child named c fails with
		// NEEDLESS_CHILD.
		Map<String,Node> map = new HashMap<String,Node>();
		List<Node> children = getAvailableChildNodeList(parent);
		for (Node child : children) {
			String nodeName = child.getNodeName();
			if (allowedNodeNames.length > 0 && !ArrayUtils.contains(allowedNodeNames,nodeName)) {
				throw new WfActionXmlParsingInvalidActionException.NEEDLESS_CHILD(child, allowedNodeNames);
			}
			if (map.containsKey(nodeName)) {
				throw new WfActionXmlParsingInvalidActionException.DUPLICATED(child);
			}
			map.put(nodeName,child);
		}
		return map;
	}
	
	/**
	 * 指定した名前の子ノードをすべて、それぞれただ一つずつ求める。<BR>
	 * 足りない子ノードや余計な子ノードがあったり同じ名前の子ノードが複数あったりした時は、エラーとする。
	 * @param parent
	 * @param nodeNames 認められるノードの名前
	 * @return
	 * @throws WfActionXmlParsingInvalidActionException
	 */
	public static Map<String,Node> getChildNodeMapStrictly(Node parent,String... nodeNames) 
			throws WfActionXmlParsingInvalidActionException {
		// getChildNodeMap has already rejected unknown and repeated names. This method adds the
		// rule that every listed name must be present.
		Map<String,Node> map = getChildNodeMap(parent, nodeNames);
		Map<String,Node> result = new HashMap<String,Node>();
		
		for (String nodeName : nodeNames) {
			// Each listed name is removed from map as it is matched, so map ends up holding only
			// children that no listed name claimed.
			Node removed = map.remove(nodeName);
			if (removed == null) {
				throw new WfActionXmlParsingInvalidActionException.NO_NEEDED_CHILD(parent, nodeName);
			}
			result.put(nodeName,removed);
		}
		// A leftover child is reported through the first entry found. When names are listed,
		// getChildNodeMap has already rejected any other name, so leftovers arise only when
		// nodeNames is empty. In that case any child is an error, and an empty parent returns an
		// empty map.
		for (String nodeName : map.keySet()) {
			throw new WfActionXmlParsingInvalidActionException.NEEDLESS_CHILD(map.get(nodeName), nodeNames);
		}
		return result;
	}
	
	/**
	 * 指定した名前以外の子ノード、またはエレメントノードorコメントノード以外があった時は、エラー<BR>
	 * @param parent
	 * @param nodeNames
	 * @return
	 */
	public static List<Node> checkChildNodesAreOnly(Node parent,String... nodeNames) 
			throws WfActionXmlParsingInvalidActionException {
		// Unlike getChildNodeMap, repeated names are allowed here, and the list keeps document
		// order. With no names given, ArrayUtils.contains never matches, so any element child
		// fails.
		List<Node> result = getAvailableChildNodeList(parent);
		for (Node n : result) {
			if (!ArrayUtils.contains(nodeNames, n.getNodeName())) {
				throw new WfActionXmlParsingInvalidActionException.NEEDLESS_CHILD(n, nodeNames);
			}
		}
		return result;
	}
	
	/**
	 * １つ必ず存在すべき子ノードを探す。
	 * @param parent
	 * @param childNodeName
	 * @return
	 * @throws WfActionXmlParsingInvalidActionException
	 */
	public static Node getRequiredChildNodeWithName(Node parent,String childNodeName) 
			throws WfActionXmlParsingInvalidActionException {
		// Duplicates are already rejected inside getChildNodeWithName, so this adds only the
		// missing-child case.
		Node result = getChildNodeWithName(parent, childNodeName);
		if (result == null) {
			throw new WfActionXmlParsingInvalidActionException.NO_NEEDED_CHILD(parent,childNodeName);
		}
		return result;
	}
	
	/**
	 * 名前が一致する子ノードを求める。
	 * @param parent
	 * @param childNodeName
	 * @return
	 * @throws WfActionXmlParsingInvalidActionException
	 */
	public static Node getChildNodeWithName(Node parent,String childNodeName) 
			throws WfActionXmlParsingInvalidActionException {
		// Scans every usable child instead of stopping at the first match, so a second child with
		// the same name raises DUPLICATED. Children with other names are ignored, and null is
		// returned when none matches.
		Node result = null;
		for (Node child : getAvailableChildNodeList(parent)) {
			String nodeName = child.getNodeName();
			if (nodeName.equals(childNodeName)) {
				if (result != null) {
					throw new WfActionXmlParsingInvalidActionException.DUPLICATED(child);
				}
				result = child;
			}
		}
		return result;
	}
	
	/**
	 * 子ノードが１つならそのノードを、子ノードが無ければnullを返す。そうでなければエラー<BR>
	 * @param parent
	 * @return
	 * @throws WfActionXmlParsingInvalidActionException
	 */
	public static Node getChildNode(Node parent) throws WfActionXmlParsingInvalidActionException {
		// Counting happens after comments and whitespace text are filtered out, so one element
		// plus any number of comments counts as one child.
		List<Node> children = getAvailableChildNodeList(parent);
		if (children.size() > 1) {
			throw new WfActionXmlParsingInvalidActionException.MORE_THAN_ONE_CHILDREN(parent, children.size());
		}
		if (children.size() == 0) {
			return null;
		}
		return children.get(0);
	}
	/**
	 * 子ノードがただ一つの時のみその子ノードを、そうでなければエラー<BR>
	 * @param parent
	 * @return
	 * @throws WfActionXmlParsingInvalidActionException
	 */
	public static Node getChildNodeStrictly(Node parent) throws WfActionXmlParsingInvalidActionException {
		// Same counting rules as getChildNode, except that the empty case becomes NO_CHILDREN.
		Node child = getChildNode(parent);
		if (child == null) {
			 throw new WfActionXmlParsingInvalidActionException.NO_CHILDREN(parent);
		}
		return child;
	}
	
	public static String getAttributeValue(Node node,String attributeName) {
		// Under DOM, attributes are null for non-element nodes, so such a node yields null as if
		// the attribute were absent. An attribute that is present but empty returns an empty
		// string, not null.
		NamedNodeMap attributes = node.getAttributes();
		if (attributes == null) return null;
		Node attr = attributes.getNamedItem(attributeName);
		if (attr == null) return null;
		return attr.getNodeValue();
	}
	
	public static String getAttributeValueStrictly(Node node,String attributeName) 
			throws WfActionXmlParsingInvalidAttributeException {
		// Only absence is an error; an empty value passes.
		String value = getAttributeValue(node,attributeName);
		if (value == null) {
			throw new WfActionXmlParsingInvalidAttributeException.NOT_FOUND_ATTRIBUTE(node, attributeName);
		}
		return value;
	}
	
	public static long getLongAttributeValueStrictly(Node node,String attributeName) 
			throws WfActionXmlParsingInvalidAttributeException {
		String v = getAttributeValueStrictly(node, attributeName);
		try {
			// Long.parseLong neither trims nor accepts decimals: "42" gives 42, while " 42" or
			// "4.2" throws NumberFormatException. That case is reported as INVALID_VALUE, with the
			// expected-type text taken from the message tool.
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			String key = "WfActionXmlParsingInvalidAttributeException.INVALID_VALUE.type.INT";
			String expected = Workflow.MESSAGE_TOOL.get(key,"Wf");
			throw new WfActionXmlParsingInvalidAttributeException.INVALID_VALUE(
					node, attributeName, v, expected);
		}
	}
	
    
	public static Node load(String xml) throws WfActionXmlParsingSaxException {
		
		InputStream in = WfXmlUtil.toInputStream(xml);
		Node document = null;
		try {
			// SAX errors are rewrapped as WfActionXmlParsingSaxException, so callers deal with a
			// single parsing exception family.
			document = WfXmlUtil.parseXmlStream(in);
		} catch (SAXException e) {
			throw new WfActionXmlParsingSaxException(e);
		}
		// The result is the Document node itself, not its root element. Any other top node type is
		// treated as a programming error.
		if (document.getNodeType() != Node.DOCUMENT_NODE) {
			throw new IllegalArgumentException(
					"The type("+document.getNodeType()+") of top node is not #document!");
		}
		return document;
	}
	
	/**
	 * XmlLoadableをノードとして追加する。<BR>
	 * もしchildNameがnullでなければ、新たに子ノードを作成し、そこに追加する。<BR>
	 * grandchildがnullでなければ、そのgrandchildを追加する。<BR>
	 * 子ノードを作成した場合はその子ノードを、そうでなければparentを返す。
	 * 
	 * @param parent
	 * @param childName
	 * @param grandchild
	 * @return
	 */
	public static Node appendChildNode(Node parent,String childName,WfActionXmlLoadable grandchild) {
		
		// When childName is null, grandchild is appended straight onto parent. With both arguments
		// null nothing is added, and parent comes back unchanged.
		if (childName != null) {
			parent = XmlTools.appendElement(parent, childName);
		}
		
		if (grandchild != null) {
			grandchild.appendChildNode(parent);
		}
		
		// Returning the new wrapper lets callers add more nodes under it, as
		// appendChildNodeAndArgumentNodes does.
		return parent;
	}

	/**
	 * Follows the same wrapper rule as appendChildNode, but appends every list element, in list
	 * order, under the same node. grandchildren must not be null, and an empty list with a
	 * childName still leaves an empty wrapper element.
	 */
	public static Node appendChildNodeList(Node parent,String childName,List<? extends WfActionXmlLoadable> grandchildren) {
		
		if (childName != null) {
			parent = XmlTools.appendElement(parent, childName);
		}
		
		for (WfActionXmlLoadable loadable : grandchildren) {
			loadable.appendChildNode(parent);
		}
		
		return parent;
	}
	
	public static void appendAttributeToNode(Node node,String attrName,String value) {
		// The owner document is needed to create the attribute, so node must belong to a document;
		// a Document node itself has no owner document. setNamedItem replaces any existing
		// attribute of the same name.
		Document document = node.getOwnerDocument();
		Attr attr = document.createAttribute(attrName);
		attr.setNodeValue(value);
		node.getAttributes().setNamedItem(attr);
	}
	
	public static Document toXmlDocument(WfActionXmlLoadable action) {
        Document document;
		try {
			// Builds a fresh, empty DOM document on each call and turns
			// ParserConfigurationException into an unchecked exception.
			document = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		// The action goes under a fixed root element that appendChildNode creates directly on the
		// document. The action's own appendChildNode writes everything below that element.
		appendChildNode(document, "イベントハンドラ", action);
		return document;
	}
	
	public static String toXMLString(Document document) {
        // Serializes the document into memory, then decodes the bytes as UTF-8.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			XmlTools.marshalize(stream, document);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
        try {
			// Every Java platform must support UTF-8, so this catch is not expected to run.
			return stream.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Chains toXmlDocument and the Document overload, giving the XML text of a single action.
	 */
	public static String toXMLString(WfActionXmlLoadable action) {
		Document document = toXmlDocument(action);
		return toXMLString(document);
	}
	
	/**
	 * WFアプリ向けのメッセージ取得メソッド
	 * @param key
	 * @param args
	 * @return
	 */
	public static String getLocalizedMessage(String key,String... args) {
		// Fixes the Wf message bundle and passes args on as message arguments.
		return Workflow.MESSAGE_TOOL.get(key,"Wf",args);
	}
	
	/**
	 * WFスクリプトや機能のリテラルを書き出す時に使うHTML文字列を返す。
	 * @param st
	 * @return
	 */
	public static String getWFActionLiteral(String st) {
		// The text is XML-escaped before wrapping, so markup characters in st show as text instead
		// of being parsed as HTML.
		return "<span class=\"WFActionLiteral\"><b>"+StringFormatter.escapeXml(st)+"</b></span>";
	}
	/**
	 * Both public variants delegate to the private builder and differ only in the CSS class put on
	 * the wrapping span.
	 */
	public static String toLocalizedDefinitionHtmlOfFunction(String messageKeyOfBody,Object... args) {
		return toLocalizedDefinitionHtmlOfFunction(messageKeyOfBody, args, 
				"WFActionFunction");
	}
	public static String toLocalizedDefinitionHtmlOfStatement(String messageKeyOfBody,Object... args) {
		return toLocalizedDefinitionHtmlOfFunction(messageKeyOfBody, args, 
				"WFActionStatement");
	}
	/**
	 * Arguments that are WfActionXmlLoadable are replaced by their own toLocalizedDefinitionHtml
	 * output, so nested expressions render recursively inside the message; all other arguments
	 * pass through unchanged. The text found under messageKeyOfBody is wrapped in a span of the
	 * given class, with each part on its own line.
	 */
	private static String toLocalizedDefinitionHtmlOfFunction(
			String messageKeyOfBody,Object[] args,String cssClassName) {
		
		StringBuffer buf = new StringBuffer();
		// Writing into a separate array leaves the caller's args array untouched.
		Object[] objects = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof WfActionXmlLoadable) {
				objects[i] = 
					((WfActionXmlLoadable)args[i]).toLocalizedDefinitionHtml();
			} else {
				objects[i] = args[i];
			}
		}
		String MSG_BODY = Workflow.MESSAGE_TOOL.get(
				messageKeyOfBody, "Wf", objects);
		buf.append("<span class=\""+cssClassName+"\">\n");
		buf.append(MSG_BODY+"\n");
		buf.append("</span>\n");
		return buf.toString();
	}
	/**
	 * Joins the HTML of the arguments, with the localized delimiter in its own span placed only
	 * between neighbours. Example: three arguments give arg1, delimiter, arg2, delimiter, arg3;
	 * one argument gives just its HTML, and none gives an empty string.
	 */
	public static String toLocalizedDefinitionHtmlOfVarArgs(
			String messageKeyOfDelimiter,WfActionXmlLoadable[] args) {
		StringBuffer buf = new StringBuffer();
		String DELIM = Workflow.MESSAGE_TOOL.get(messageKeyOfDelimiter, "Wf");
		int count = 0;
		for (WfActionXmlLoadable arg : args) {
			// count > 0 holds for every argument except the first, so no delimiter ever leads the
			// output.
			if (count > 0) {
				buf.append("<span class=\"WFActionFunction\">");
				buf.append(DELIM);
				buf.append("</span>\n");
			}
			buf.append(arg.toLocalizedDefinitionHtml());
			buf.append("\n");
			count++;
		}
		return buf.toString();
	}
	
	/**
	 * flatに並んだ引数nodeからインスタンスを作る
	 * @param parent
	 * @param argNames 順番
	 * @return
	 * @throws WfActionXmlParsingException 
	 */
	
	public static <E extends WfActionXmlLoadable> E[] loadArgumentNodes(
			Class<E> clazz,Node parent,String... argNames) throws WfActionXmlParsingException {
		
		// Array.newInstance creates an array whose runtime component type is clazz, which a
		// generic new E[] cannot do, so the cast matches the array.
		@SuppressWarnings("unchecked")
		E[] results = (E[]) Array.newInstance(clazz,argNames.length);
		// Every name in argNames must appear exactly once as a child of parent, and no other
		// children may appear.
		Map<String,Node> map = getChildNodeMapStrictly(parent, argNames);
		for (int i = 0; i < argNames.length; i++) {
			// Each argument wrapper must hold exactly one node, which is loaded as clazz. Results
			// follow argNames order, not document order: with names left and right and right
			// written first, results[0] still comes from left.
			Node node = getChildNodeStrictly(map.get(argNames[i]));
			results[i] = createConcreteInstanace(node, clazz);
		}
		return results;
	}
	
	public static <E extends WfActionXmlLoadable> void appendChildNodeAndArgumentNodes(
			Class<E> clazz,Node parent,String nodeName,String[] argNames,
			WfActionXmlLoadable[] argValues) {
		// Creates the wrapper named nodeName, then one argument wrapper per name. argValues must
		// be at least as long as argNames. A null value gets no wrapper at all, so
		// loadArgumentNodes with the same names would reject that output with NO_NEEDED_CHILD.
		Node myNode = appendChildNode(parent, nodeName, null);
		for (int i = 0; i < argNames.length; i++) {
			if (argValues[i] != null) {
				appendChildNode(myNode,argNames[i],argValues[i]);
			}
		}
	}
	
	/**
	 * Prints the registered tags, tab-separated as tag then class, one line per tag and loadable
	 * class. Rows are sorted by the joined class,tag text, so they come out grouped by class name,
	 * then ordered by tag.
	 */
	public static void main(String[] args) {
		System.out.println("■■アクションの一覧■■");
		List<String> list = new ArrayList<String>();
		for (Map.Entry<String,WfActionXmlLoadableFactory> entry: mapTagToType.entrySet()) {
			String tagName = entry.getKey();
			for (Class<? extends WfActionXmlLoadable> clazz : entry.getValue().getLoadableClasses()) {
				list.add(clazz.getName()+","+tagName);
			}
		}
		Collections.sort(list);
		for (String data : list) {
			// Splitting undoes the class,tag join, and the print swaps the order so the tag comes
			// first.
			String[] class_tag = data.split(",");
			System.out.printf("%s\t%s\n",class_tag[1],class_tag[0]);
		}
	}
	
	/**
	 * BigDecimalの表現から小数部末尾の0を除去する。小数部がすべて0なら小数点ごと除去する。
	 * @param value
	 * @return
	 */
	public static BigDecimal trimZero(BigDecimal value) {
		// Works on toPlainString, so no exponent form ever reaches the regex.
		String plainText = value.toPlainString();
		// The first alternative matches a point followed only by zeros, and that match is removed
		// whole because group 2 is empty. The second keeps the shortest point-and-digits run and
		// drops the zeros after it. Example: 1.2300 becomes 1.23, 5.000 becomes 5, 1.0200 becomes
		// 1.02, and 100 has no point, so it stays 100.
		plainText = plainText.replaceAll("(\\.0*|(\\..+?)0+)$", "$2");  // 小数部末尾の0を削除し、小数部がすべて0なら小数点ごと削除
		// The new BigDecimal takes its scale from the trimmed text: 1.2300 (scale 4) comes back as
		// 1.23 (scale 2), and 5.000 as 5 (scale 0). Unlike stripTrailingZeros, 100 keeps scale 0
		// instead of becoming 1E+2.
		return new BigDecimal(plainText);
	}
	
	/**
	 * 変数の定義チェック。<BR>
	 * @param context
	 * @param pVarName
	 * @param expectedType
	 * @return 
	 * @throws ActionErrorException
	 */
	
	public static WfPVarDefinition checkPVar(
			WorkflowDefinitionContext context,String pVarName,String expectedType) 
				throws ActionErrorException {
		// Two checks run in order. The variable must be defined in the context, or error.noPVar is
		// raised. Its type string must then equal expectedType exactly, or error.pVarTypeMismatch
		// is raised with the name, the actual type and the expected type. The definition is
		// returned so callers need no second lookup.
		WfPVarDefinition pdef = context.getPVarDefinition(pVarName);
		if (pdef == null) {
			throw new ActionErrorException(
					"error.noPVar","Wf",pVarName);
		}
		if (!pdef.getType().equals(expectedType)) {
			throw new ActionErrorException(
					"error.pVarTypeMismatch","Wf",pVarName,pdef.getType(),expectedType);
		}
		return pdef;
	}
	
	public static void checkType(WorkflowDefinitionContext context,WfValue<?> value,String expectedType) 
				throws ActionErrorException {
		// The type is resolved against the context, and the error names the value by its node name
		// along with the actual and expected type strings.
		String type = value.getType(context);
		if (!type.equals(expectedType)) {
			throw new ActionErrorException(
					"error.typeMismatch","Wf",value.getNodeName(),type,expectedType);
		}
	}
	
	public static void checkNotToUseInRobotActivity(
			WorkflowDefinitionContext context,WfAbstractAction actoin) {
		// The action's node name is written as an empty tag and XML-escaped before it goes into
		// the message, so the angle brackets appear as text.
		WfActivityDefinition<?> activityDef = context.getActivityDefinition();
		if (WfIndividualActivityUtil.isRobotType(activityDef)) {
			String key = 
				"jp.co.fenritia.hibiki.workflow.action.WfAbstractAction.error.UseInRobotActivity";
			String myName = StringFormatter.escapeXml("<" + actoin.getNodeName() + "/>");
			throw new ActionErrorException(key, "Wf", myName);
		}
	}
	
	/**
	 * 現在のアクティビティが承認経路アクティビティでなければ例外を投げる。
	 * @param context
	 * @param actoin
	 */
	public static void checkOnlyToUseInSanctionActivity(
			WorkflowDefinitionContext context,WfAbstractAction actoin) {
		WfActivityDefinition<?> activityDef = context.getActivityDefinition();
		// The test compares the exact class name as a string, so only that class passes; a
		// subclass of it counts as another activity type.
		if (!activityDef.getIndividualActivity().getClass().getName()
				.equals("jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute")) {
			String key = 
				"jp.co.fenritia.hibiki.workflow.action.WfAbstractAction.error.OnlyUseInSanctionActivity";
			String myName = StringFormatter.escapeXml("<" + actoin.getNodeName() + "/>");
			throw new ActionErrorException(key, "Wf", myName);
		}
	}
	
	public static void checkNotToUseInSpecifiedEventHandler(
			WorkflowDefinitionContext context,WfAbstractAction actoin,
			String unforgivenHandlerType) {
		// Both public variants share the same test and differ only in the message key used for the
		// error.
		String key = 
			"jp.co.fenritia.hibiki.workflow.action.WfAbstractAction.error.UseInSpecifiedEventHandler";
		_checkNotToUseInSpecifiedEventHandler(context, actoin, unforgivenHandlerType,key);
	}
	public static void checkNotToUseInSpecifiedEventHandlerInThisActivity(
			WorkflowDefinitionContext context,WfAbstractAction actoin,
			String unforgivenHandlerType) {
		String key = 
			"jp.co.fenritia.hibiki.workflow.action.WfAbstractAction.error.UseInSpecifiedEventHandlerInThisActivity";
		_checkNotToUseInSpecifiedEventHandler(context, actoin, unforgivenHandlerType,key);
	}
	
	private static void _checkNotToUseInSpecifiedEventHandler(
			WorkflowDefinitionContext context,WfAbstractAction actoin,
			String unforgivenHandlerType,String key) {
		// Throws only when the current handler type equals the forbidden one, so a null current
		// type never matches; unforgivenHandlerType itself must not be null. The message receives
		// the escaped action tag and the current handler's name.
		String actualHandlerType = context.getCurrentHandlerType();
		if (unforgivenHandlerType.equals(actualHandlerType)) {
			String myName = StringFormatter.escapeXml("<" + actoin.getNodeName() + "/>");
			String handlerName = context.getCurrentHandlerName();
			throw new ActionErrorException(key, "Wf", myName,handlerName);
		}
	}
}
