/*
 * Workflow statement that holds a JavaScript source, syntax-checks it at definition time and runs
 * it in a sandbox when the event fires. check rejects any source containing getClass, then
 * compiles the code with Rhino without running it. handle builds a SandboxedRhino, exposes the
 * workflow context as the variable context, applies the allowed-packages and instruction-limit
 * system defaults, and evaluates the source. load takes the element's text content, and the
 * definition HTML shows the source escaped.
 */
package jp.co.fenritia.hibiki.workflow.action.statement;

import jp.co.fenritia.hibiki.api.common.account.HbkAccountCache;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.Context;
import org.w3c.dom.Node;

/**
 * JavaScriptを実行する
 * 
 */
public class WfStatement_js extends WfAbstractStatement {

	private String source;

	public WfStatement_js(String js){
		source = js;
	}

    @Override
	public void appendChildNode(Node parent) {
	}


	/**
	 * @throws SecurityException ソースに getClass が含まれる場合
	 */
    @Override
	public void check(WorkflowDefinitionContext context)
			throws ActionErrorException {
		// A plain substring test on the source text, done before compiling.
		if (source.contains("getClass")) {
			throw new SecurityException("cannot access Java classes");
		}
		// Context.enter binds a Rhino context to this thread; the exit in the finally block must
		// pair with it even when compilation throws.
		Context cx = Context.enter();
		try {
			cx.initStandardObjects();
			// compileString throws on syntax errors; its result is discarded, so nothing runs
			// here.
			cx.compileString(source, "eventhandler " + context.getActivityDefinition().getTitle(), 0, null);
		} finally {
			Context.exit();
		}
	}


	@Override
	public String getNodeName() {
		return "js";
	}

	/**
	 * Javascriptのソースの実行を行う。
	 */
    @Override
	public void handle(WorkflowContext context) {
		//TODO sourceの結果をどこかへ返すようにする。
    	SandboxedRhino rhino = new SandboxedRhino();
    	rhino.addObjectToScope("context", context.wrapForPublicAPI(HbkAccountCache.getCache()));

    	Configuration defaults = Application.getHibikiApplication().getSystemDefault();
    	try {
    		// The setting is a comma-separated list; StringUtils.split returns null for a null
    		// setting, and then no packages are set.
    		String[] packages = StringUtils.split(defaults.getString("hibiki.workflow.js.packages"), ',');
			if (packages != null && packages.length > 0) {
        		// "*" の指定は null に置き換える
        		for (int i =0 ; i < packages.length; i ++) {
        			// An entry of * becomes null before the array goes to setEnabledJavaClasses;
        			// e.g. "java.util, *" gives ["java.util", null], since the comparison trims
        			// each entry.
        			if("*".equals(StringUtils.trim(packages[i]))) {
						packages[i] = null;
					}
        		}
				rhino.setEnabledJavaClasses(packages);
			}
		} catch (Exception e) {
			context.error("failed to set allowed packages", e);
		}
		try {
			// Uses 1000000 when the setting is unset; a read failure only logs a warning and skips
			// the call.
			rhino.setInstructionCountLimit(defaults.getInt("hibiki.workflow.js.instructionLimit", 1000000));
		} catch (Exception e) {
			context.warn("failed to get hibiki.workflow.js.instructionLimit", e);
		}
		// The script name carries the activity title and process id for identification in errors.
		rhino.evaluateString(source, context != null ? "eventhandler " + context.getStartedActivity().getTitle() + " pid: " + context.getStartedProcess().getId() : "eventhandler") ;
		
	}

	@Override
	public void load(Node node) throws WfActionXmlParsingException {
		// The whole text content of the element is the source.
		source= node.getTextContent();
	}

	@Override
	public String toLocalizedDefinitionHtml() {
		StringBuilder b= new StringBuilder();
		b.append("<pre>\n");
		// Escaped so that markup in the script shows as text inside the pre block.
		b.append(StringEscapeUtils.escapeHtml(source));
		b.append("</pre>");
		return b.toString();
	}

	public WfStatement_js() {
	}

}
