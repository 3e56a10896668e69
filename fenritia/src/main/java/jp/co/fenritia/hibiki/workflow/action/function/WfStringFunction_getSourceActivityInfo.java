/*
 * Groups six workflow functions that report on the source activity of a turndown or regain
 * operation triggered by the current button click. Each getValue walks the same chain: a button
 * click event must exist, its button index must be a skip button of the started activity, a
 * SkipSetting must exist for the started process, and its executing type must be "TURNDOWN" or
 * "REGAIN". Name functions load the activity definition and return its title. ID functions return
 * the activity id as a BigDecimal, or 0. Sanction-level functions return param3. String functions
 * return "" when any link fails, and any exception is rethrown wrapped in a RuntimeException. All
 * six share MESSAGE_KEY_PREFIX for their localized HTML.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import java.math.BigDecimal;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfNumberValue;
import jp.co.fenritia.hibiki.workflow.action.WfStringValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunction;
import jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSetting;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

/**
 * <title>WfStringFunction_getSourceActivityInfo.java 差戻し等の元アクティビティ情報取得関数</title>
 * <p>
 * 差戻し等の元アクティビティ情報取得関数
 * </p>
**/
public class WfStringFunction_getSourceActivityInfo {
	
    /**
     * Each toLocalizedDefinitionHtml appends its own suffix, such as
     * ".tunrndown.activityName-BODY", to build the full message key. The suffixes are used exactly
     * as spelled, so resource keys must match them character for character.
     */
    private static final String MESSAGE_KEY_PREFIX = "jp.co.fenritia.hibiki.workflow.action.function.WfStringFunction_getSourceActivityInfo";

    /**
     * <code>TURNDOWN_ACTIVITY_NAME</code>は差戻し時の元アクティビティの名称を文字列<code>WfString</code>で返す.。
     */
    public static class TURNDOWN_ACTIVITY_NAME extends WfAbstractFunction implements WfStringValue
    {
        public String getType(WorkflowDefinitionContext context)
        {
            return "string";
        }

		/**
		 * The label returned here is also the element name that appendChildNode writes for this
		 * function.
		 */
		public String getNodeName() {
			return "差戻し元アクティビティ名";
		}

		public String getValue(WorkflowContext context) {
			try {
				ButtonClickEvent bcEvent = context.getButtonClickEvent();
				// Without a button click the function is not being evaluated for a button
				// operation, so there is no source activity to report.
				if (bcEvent == null) {
					return "";
				}
				WfStartedActivity stActivity = context.getStartedActivity();
				// The clicked button index is checked against the started activity, so only
				// skip-type buttons go on to the SkipSetting lookup.
				if (!ProcessTool.isSkipButton(stActivity, bcEvent.buttonIndex())) {
					return "";
				}

				// The setting is looked up by the started process id, not by the activity.
				SkipSetting skipSetting = ProcessTool.getSkipSetting(context.getStartedProcess().getId());
				if (skipSetting == null) {
					// skipSettingが設定されていない場合は空文字返却
					return "";
				}
				String execType = skipSetting.getButtonExecutingType();
				// Calling equals on the constant means a null executing type fails the test and
				// yields "" instead of throwing.
				if (!"TURNDOWN".equals(execType)){
					// 差戻し以外が操作された場合も空文字返却
					return "";
				}

				// 定義IDを元に差し戻し元のアクティビティ定義を取得し、タイトルを返す
            	WfProcessDefinitionManager defManager = new WfProcessDefinitionManager();
            	
            	// The definition is loaded by getDefActivityId, the definition id, whereas the ID
            	// functions return getActivityId.
            	WfActivityDefinition<?> actDef = defManager.loadActivityDefinition(skipSetting.getDefActivityId());
            	return actDef.getTitle();
			} catch (Exception e) {
				// Wrapping lets getValue keep a signature without checked exceptions; the original
				// exception stays available as the cause.
				throw new RuntimeException(e);
			}
			
		}
		public void appendChildNode(Node parent) {
	        // No attributes are written, which matches load reading nothing back.
	        WfActionUtil.appendChildNode(parent, getNodeName(), null);
		}
		/**
		 * This function takes no arguments or attributes, so there is nothing to check or load.
		 */
		public void check(WorkflowDefinitionContext context)
				throws ActionErrorException {
		}
		public void load(Node xml) throws WfActionXmlParsingException {
		}
		
	    public String toLocalizedDefinitionHtml()
	    {
	        // For example, the full key is MESSAGE_KEY_PREFIX followed by
	        // ".tunrndown.activityName-BODY".
	        String messageKeyOfBody = MESSAGE_KEY_PREFIX + ".tunrndown.activityName-BODY";
	        return WfActionUtil.toLocalizedDefinitionHtmlOfFunction(messageKeyOfBody);
	    }
    }
    /**
     * <code>TURNDOWN_ACTIVITY_ID</code>は差戻し時の元アクティビティのIDを数値<code>WfNumber</code>で返す.。
     */
    public static class TURNDOWN_ACTIVITY_ID extends WfAbstractFunction implements WfNumberValue
    {
        public String getType(WorkflowDefinitionContext context)
        {
            return "number";
        }

		public String getNodeName() {
			return "差戻し元アクティビティID";
		}

		/**
		 * Applies the same chain of conditions as the name function but as nested ifs, so every
		 * failed condition falls through to the final return.
		 */
		public BigDecimal getValue(WorkflowContext context) {
			try {
				ButtonClickEvent bcEvent = context.getButtonClickEvent();
				if (bcEvent != null) {
					WfStartedActivity stActivity = context.getStartedActivity();
					if (ProcessTool.isSkipButton(stActivity, bcEvent.buttonIndex())) {
						SkipSetting skipSetting = ProcessTool.getSkipSetting(context.getStartedProcess().getId());
						if (skipSetting != null) {
							String execType = skipSetting.getButtonExecutingType();
							if ("TURNDOWN".equals(execType)){
								// Only a "TURNDOWN" setting reaches this line; the setting's
								// activity id is converted to BigDecimal.
								return BigDecimal.valueOf(skipSetting.getActivityId());
							}
						}
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Returned whenever any condition fails, so a result of 0 cannot be told apart from a
			// real activity id of 0.
			return BigDecimal.valueOf(0L);
		}
		public void appendChildNode(Node parent) {
	        WfActionUtil.appendChildNode(parent, getNodeName(), null);
		}
		public void check(WorkflowDefinitionContext context)
				throws ActionErrorException {
		}
		public void load(Node xml) throws WfActionXmlParsingException {
		}
		
	    public String toLocalizedDefinitionHtml()
	    {
	        String messageKeyOfBody = MESSAGE_KEY_PREFIX + ".tunrndown.activityId-BODY";
	        return WfActionUtil.toLocalizedDefinitionHtmlOfFunction(messageKeyOfBody);
	    }
    }
    
    /**
     * <code>TURNDOWN_ACTIVITY_SANCTION_LEVEL_NAME</code>は差戻し時の元アクティビティの決裁レベル名を文字列<code>WfString</code>で返す.。
     */
    public static class TURNDOWN_ACTIVITY_SANCTION_LEVEL_NAME extends WfAbstractFunction implements WfStringValue
    {
        public String getType(WorkflowDefinitionContext context)
        {
            return "string";
        }

		public String getNodeName() {
			return "差戻し元アクティビティの決裁レベル名";
		}

		public String getValue(WorkflowContext context) {
			try {
				ButtonClickEvent bcEvent = context.getButtonClickEvent();
				if (bcEvent == null) {
					return "";
				}
				WfStartedActivity stActivity = context.getStartedActivity();
				if (!ProcessTool.isSkipButton(stActivity, bcEvent.buttonIndex())) {
					return "";
				}

				SkipSetting skipSetting = ProcessTool.getSkipSetting(context.getStartedProcess().getId());
				if (skipSetting == null) {
					// skipSettingが設定されていない場合は空文字返却
					return "";
				}
				String execType = skipSetting.getButtonExecutingType();
				if (!"TURNDOWN".equals(execType)){
					// 差戻し以外が操作された場合も空文字返却
					return "";
				}

				// The sanction level name is read from param3 of the SkipSetting and returned
				// without conversion.
				return skipSetting.getParam3();
			} catch (Exception e) {
				// Any failure in the lookups is rethrown unchecked, the same as in the other five
				// functions.
				throw new RuntimeException(e);
			}
			
		}
		public void appendChildNode(Node parent) {
	        WfActionUtil.appendChildNode(parent, getNodeName(), null);
		}
		public void check(WorkflowDefinitionContext context)
				throws ActionErrorException {
		}
		public void load(Node xml) throws WfActionXmlParsingException {
		}
		
	    public String toLocalizedDefinitionHtml()
	    {
	        // Both the sanction-level key and the name and ID keys use the "tunrndown" segment.
	        String messageKeyOfBody = MESSAGE_KEY_PREFIX + ".tunrndown.sanctionLevelName-BODY";
	        return WfActionUtil.toLocalizedDefinitionHtmlOfFunction(messageKeyOfBody);
	    }
    }
    
    
    
    /**
     * <code>REGAIN_ACTIVITY_NAME</code>は取戻し時の元アクティビティの名称を文字列<code>WfString</code>で返す.。
     */
    public static class REGAIN_ACTIVITY_NAME extends WfAbstractFunction implements WfStringValue
    {
        public String getType(WorkflowDefinitionContext context)
        {
            return "string";
        }

		public String getNodeName() {
			// The regain functions mirror the turndown ones; only the executing type they accept
			// and their labels and message keys differ.
			return "取戻し元アクティビティ名";
		}

		public String getValue(WorkflowContext context) {
			try {
				ButtonClickEvent bcEvent = context.getButtonClickEvent();
				if (bcEvent == null) {
					return "";
				}
				WfStartedActivity stActivity = context.getStartedActivity();
				if (!ProcessTool.isSkipButton(stActivity, bcEvent.buttonIndex())) {
					return "";
				}

				SkipSetting skipSetting = ProcessTool.getSkipSetting(context.getStartedProcess().getId());
				if (skipSetting == null) {
					// skipSettingが設定されていない場合は空文字返却
					return "";
				}
				String execType = skipSetting.getButtonExecutingType();
				// A "TURNDOWN" setting is rejected here, so a turndown click yields "" from this
				// function.
				if (!"REGAIN".equals(execType)){
					// 取戻し以外が操作された場合も空文字返却
					return "";
				}

				// 定義IDを元に取戻し元のアクティビティ定義を取得し、タイトルを返す
            	WfProcessDefinitionManager defManager = new WfProcessDefinitionManager();
            	
            	// As with turndown, the title comes from the definition loaded by
            	// getDefActivityId.
            	WfActivityDefinition<?> actDef = defManager.loadActivityDefinition(skipSetting.getDefActivityId());
            	return actDef.getTitle();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
		}
		public void appendChildNode(Node parent) {
	        WfActionUtil.appendChildNode(parent, getNodeName(), null);
		}
		public void check(WorkflowDefinitionContext context)
				throws ActionErrorException {
		}
		public void load(Node xml) throws WfActionXmlParsingException {
		}
		
	    public String toLocalizedDefinitionHtml()
	    {
	        String messageKeyOfBody = MESSAGE_KEY_PREFIX + ".regain.activityName-BODY";
	        return WfActionUtil.toLocalizedDefinitionHtmlOfFunction(messageKeyOfBody);
	    }
    }
    /**
     * <code>REGAIN_ACTIVITY_ID</code>は取戻し時の元アクティビティのIDを数値<code>WfNumber</code>で返す.
     */
    public static class REGAIN_ACTIVITY_ID extends WfAbstractFunction implements WfNumberValue
    {
        public String getType(WorkflowDefinitionContext context)
        {
            return "number";
        }

		public String getNodeName() {
			return "取戻し元アクティビティID";
		}

		public BigDecimal getValue(WorkflowContext context) {
			try {
				ButtonClickEvent bcEvent = context.getButtonClickEvent();
				if (bcEvent != null) {
					WfStartedActivity stActivity = context.getStartedActivity();
					if (ProcessTool.isSkipButton(stActivity, bcEvent.buttonIndex())) {
						SkipSetting skipSetting = ProcessTool.getSkipSetting(context.getStartedProcess().getId());
						if (skipSetting != null) {
							String execType = skipSetting.getButtonExecutingType();
							// Only "REGAIN" passes, so a turndown click falls through to 0.
							if ("REGAIN".equals(execType)){
								return BigDecimal.valueOf(skipSetting.getActivityId());
							}
						}
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// The fallback of 0 covers a missing click, a non-skip button, a missing setting and a
			// different executing type alike.
			return BigDecimal.valueOf(0L);
		}
		public void appendChildNode(Node parent) {
	        WfActionUtil.appendChildNode(parent, getNodeName(), null);
		}
		public void check(WorkflowDefinitionContext context)
				throws ActionErrorException {
		}
		public void load(Node xml) throws WfActionXmlParsingException {
		}
		
	    public String toLocalizedDefinitionHtml()
	    {
	        String messageKeyOfBody = MESSAGE_KEY_PREFIX + ".regain.activityId-BODY";
	        return WfActionUtil.toLocalizedDefinitionHtmlOfFunction(messageKeyOfBody);
	    }
    }
    
    /**
     * <code>REGAIN_ACTIVITY_SANCTION_LEVEL_NAME</code>は取戻し時の元アクティビティの決裁レベル名を文字列<code>WfString</code>で返す.
     */
    public static class REGAIN_ACTIVITY_SANCTION_LEVEL_NAME extends WfAbstractFunction implements WfStringValue
    {
        public String getType(WorkflowDefinitionContext context)
        {
            return "string";
        }

		public String getNodeName() {
			return "取戻し元アクティビティの決裁レベル名";
		}

		public String getValue(WorkflowContext context) {
			try {
				ButtonClickEvent bcEvent = context.getButtonClickEvent();
				if (bcEvent == null) {
					return "";
				}
				WfStartedActivity stActivity = context.getStartedActivity();
				if (!ProcessTool.isSkipButton(stActivity, bcEvent.buttonIndex())) {
					return "";
				}

				SkipSetting skipSetting = ProcessTool.getSkipSetting(context.getStartedProcess().getId());
				if (skipSetting == null) {
					// skipSettingが設定されていない場合は空文字返却
					return "";
				}
				String execType = skipSetting.getButtonExecutingType();
				if (!"REGAIN".equals(execType)){
					// 取戻し以外が操作された場合も空文字返却
					return "";
				}

				// Reads the same param3 field as the turndown variant, but only after the "REGAIN"
				// check passes.
				return skipSetting.getParam3();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
		}
		public void appendChildNode(Node parent) {
	        WfActionUtil.appendChildNode(parent, getNodeName(), null);
		}
		public void check(WorkflowDefinitionContext context)
				throws ActionErrorException {
		}
		public void load(Node xml) throws WfActionXmlParsingException {
		}
		
	    public String toLocalizedDefinitionHtml()
	    {
	        String messageKeyOfBody = MESSAGE_KEY_PREFIX + ".regain.sanctionLevelName-BODY";
	        return WfActionUtil.toLocalizedDefinitionHtmlOfFunction(messageKeyOfBody);
	    }
    }
    
}
