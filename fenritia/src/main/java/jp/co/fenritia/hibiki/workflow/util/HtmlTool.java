/*
 * Builds the HTML select elements that Velocity templates use to choose workflow process variables
 * (PVars) and documents, and the labels shown for them. One stateless shared instance is
 * registered on each request under "wfHtml". Most builders follow the same pattern. They add a
 * blank first option, copy and sort the definition's PVars, bucket them by type through
 * addPVarOption, and add one option group per type. brd_doc variables that are tied to a binder by
 * Validations are shown as "[name] activityTitle", a label built by getPVarNameWithBracket.
 */
package jp.co.fenritia.hibiki.workflow.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;

import jp.co.fenritia.hibiki.workflow.process.SpecialPVars;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.smartdb.Validations;
import jp.co.fenritia.hibiki.workflow.struts.extension.StartGroupExtension;
import jp.co.fenritia.insuite.common.form.HtmlAbstractSelectElement;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;

/**
 * HTMLタグ生成系UnitのVelocityツールクラス.
 */
public class HtmlTool {
	/**
	 * The class holds no state, so one private instance is shared by every request that calls
	 * setToRequest.
	 */
	private HtmlTool() {}
	private static final HtmlTool singleton = new HtmlTool();

	/**
	 * Velocityツールをリクエストにセットします。
	 * @param request リクエスト
	 */
	public static void setToRequest(ServletRequest request) {
		// Templates reach every builder below through the attribute name "wfHtml".
		request.setAttribute("wfHtml", singleton);
	}

	/**
	 * 子プロセス起動に伴うマッピングで、子プロセス側のパラメータを選択するためのセレクトを生成します。
	 * @param pdef プロセス定義
	 * @return セレクト
	 */
	public HtmlSelectElement getSubProcessStartMappingSelect(WfProcessDefinitionFacade pdef) {
		HtmlSelectElement r = new HtmlSelectElement();
		r.setSize(1);
		// The blank first option lets the mapping be left unset.
		r.addOption("");

		HibikiMessageTool text = new HibikiMessageTool();

		// These special variables form the "basic info" group. Each StartGroupExtension found by
		// ExtensionPoints may append more options, in the order the instances are returned, before
		// the group is added.
		List<Object> spOptions = new ArrayList<>();
		spOptions.add(SpecialPVars.starter.getOption(text));
		spOptions.add(SpecialPVars.title.getOption(text));
		spOptions.add(SpecialPVars.comment.getOption(text));
		spOptions.add(SpecialPVars.priority.getOption(text));
		spOptions.add(SpecialPVars.dateLimit.getOption(text));

		ExtensionPoints points = ExtensionPoints.getExtensionPoints();
		List<StartGroupExtension> startGroupExtensions = points.getInstances(StartGroupExtension.class, null);
		for (StartGroupExtension extension : startGroupExtensions) {
			extension.addExtraMappingOptions(pdef, spOptions, text);
		}

		r.addOptGroup(text.get("process.basicInfo", "Wf"), spOptions);

		// The collection is copied because it is unmodifiable. The copy is then sorted by
		// WfPVarDefinition's natural order.
		List<WfPVarDefinition> sorted = new ArrayList<>(pdef.getPVarUnmodifiableCollection());
		Collections.sort(sorted);

		// The map is keyed by PVar type. Because it is a HashMap, the order of the type groups
		// follows hash iteration, not the sorted order, while names inside each group keep the
		// sorted order.
		Map<String, List<Object>> pVars = new HashMap<>();
		for (WfPVarDefinition p : sorted) {
			// A brd_doc variable that has document info is added only when it is the target PVar
			// of the binder's individual SmartDB. Any other such variable is skipped by the
			// continue below. A brd_doc variable without document info is added like any other
			// type.
			if (p.getType().equals("brd_doc")) {
				Validations.PVarAndDocumentInfo info = Validations.getPVarAndDocumentInfo(pdef, p.getName());
				if (info != null) {
					WfProcessDefinitionSmartDB binderInfo = pdef.getBinderInfo();
					if (binderInfo != null) {
						WfIndividualSmartDB sdb = binderInfo.getIndividualSmartDB();
						if (null != sdb) {
							if (p.getName().equals(sdb.getTargetPVarName())) {
								addPVarOption(pVars, pdef, p);
								continue;
							}
						}
					}
					continue;
				}
			}
			addPVarOption(pVars, pdef, p);
		}

		for (Map.Entry<String, List<Object>> p : pVars.entrySet()) {
			// The group label key is the prefix plus the type. For example, type "brd_doc" looks
			// up "...WfActionUtil.TYPENAME.brd_doc" in the Wf bundle.
			r.addOptGroup(text.get("jp.co.fenritia.hibiki.workflow.action.WfActionUtil.TYPENAME." + p.getKey(), "Wf"), p.getValue());
		}

		return r;
	}

	/**
	 * 子プロセス終了に伴うマッピングで、親プロセス側のパラメータを選択するためのセレクトを生成します。
	 * @param pdef プロセス定義
	 * @return セレクト
	 */
	public HtmlSelectElement getSubProcessFinishedMappingSelect(WfProcessDefinitionFacade pdef) {
		HtmlSelectElement r = new HtmlSelectElement();
		r.setSize(1);
		r.addOption("");

		HibikiMessageTool text = new HibikiMessageTool();

		List<WfPVarDefinition> sorted = new ArrayList<>(pdef.getPVarUnmodifiableCollection());
		Collections.sort(sorted);

		Map<String, List<Object>> pVars = new HashMap<>();
		for (WfPVarDefinition p : sorted) {
			addPVarOption(pVars, pdef, p);
		}

		for (Map.Entry<String, List<Object>> p : pVars.entrySet()) {
			r.addOptGroup(text.get("jp.co.fenritia.hibiki.workflow.action.WfActionUtil.TYPENAME." + p.getKey(), "Wf"), p.getValue());
		}

		return r;
	}

	/**
	 * 親プロセス起動に伴うマッピングで、子プロセス側のパラメータを選択するためのセレクトを生成します。
	 * @param pdef プロセス定義
	 * @return セレクト
	 */
	public HtmlSelectElement getParentProcessStartMappingSelect(WfProcessDefinitionFacade pdef) {
		HtmlSelectElement r = new HtmlSelectElement();
		r.setSize(1);
		r.addOption("");

		HibikiMessageTool text = new HibikiMessageTool();

		List<Object> spOptions = new ArrayList<>();
		spOptions.add(SpecialPVars.starter.getOption(text));
		spOptions.add(SpecialPVars.title.getOption(text));
		spOptions.add(SpecialPVars.comment.getOption(text));
		spOptions.add(SpecialPVars.priority.getOption(text));
		spOptions.add(SpecialPVars.dateLimit.getOption(text));

		// Beyond the subprocess-start list, the previous task's executor and that executor's
		// comment can also be mapped here.
		spOptions.add(SpecialPVars.previousTaskExecutor.getOption(text));
		spOptions.add(SpecialPVars.previousTaskExecutorComment.getOption(text));

		ExtensionPoints points = ExtensionPoints.getExtensionPoints();
		List<StartGroupExtension> startGroupExtensions = points.getInstances(StartGroupExtension.class, null);
		for (StartGroupExtension extension : startGroupExtensions) {
			extension.addExtraMappingOptions(pdef, spOptions, text);
		}

		r.addOptGroup(text.get("process.basicInfo", "Wf"), spOptions);

		List<WfPVarDefinition> sorted = new ArrayList<>(pdef.getPVarUnmodifiableCollection());
		Collections.sort(sorted);

		Map<String, List<Object>> pVars = new HashMap<>();
		for (WfPVarDefinition p : sorted) {
			addPVarOption(pVars, pdef, p);
		}

		for (Map.Entry<String, List<Object>> p : pVars.entrySet()) {
			r.addOptGroup(text.get("jp.co.fenritia.hibiki.workflow.action.WfActionUtil.TYPENAME." + p.getKey(), "Wf"), p.getValue());
		}

		return r;
	}

	/**
	 * 親プロセス終了に伴うマッピングで、親プロセス側のパラメータを選択するためのセレクトを生成します。
	 * @param pdef プロセス定義
	 * @return セレクト
	 */
	public HtmlSelectElement getParentProcessFinishedMappingSelect(WfProcessDefinitionFacade pdef) {
		HtmlSelectElement r = new HtmlSelectElement();
		r.setSize(1);
		r.addOption("");

		HibikiMessageTool text = new HibikiMessageTool();

		List<WfPVarDefinition> sorted = new ArrayList<>(pdef.getPVarUnmodifiableCollection());
		Collections.sort(sorted);

		Map<String, List<Object>> pVars = new HashMap<>();
		for (WfPVarDefinition p : sorted) {
			// Every brd_doc variable that has document info is excluded. Unlike the
			// subprocess-start select, no binder-target exception applies.
			if (!p.getType().equals("brd_doc") ||
					Validations.getPVarAndDocumentInfo(pdef, p.getName()) == null) {
				addPVarOption(pVars, pdef, p);
			}
		}

		for (Map.Entry<String, List<Object>> p : pVars.entrySet()) {
			r.addOptGroup(text.get("jp.co.fenritia.hibiki.workflow.action.WfActionUtil.TYPENAME." + p.getKey(), "Wf"), p.getValue());
		}

		return r;
	}

	/**
	 * Buckets are created lazily, the first time a type is seen. A brd_doc variable with a bracket
	 * label is stored as a {value, label} pair. Every other variable is stored as its bare name,
	 * which serves as both value and label.
	 */
	private void addPVarOption(Map<String, List<Object>> target, WfProcessDefinitionFacade facade, WfPVarDefinition pVar) {
		String type = pVar.getType();
		String name = pVar.getName();

		List<Object> ps = target.get(type);
		if (null == ps) {
			ps = new ArrayList<>(10);
			target.put(type, ps);
		}
		if (type.equals("brd_doc")) {
			String label = getPVarNameWithBracket(facade, name);
			if (null != label) {
				ps.add(new String[] {name, label});
				return;
			}
		}
		ps.add(name);
	}

	/**
	 * 指定されたPVarのために定義されたラベルを取得します。
	 * ラベルが定義されていなければ、変数名が返されます。
	 * @param facade プロセス定義
	 * @param pVar 対象のPVar
	 * @return ラベル
	 */
	public String getPVarLabel(WfProcessDefinitionFacade facade, WfPVarDefinition pVar) {
		// Only a brd_doc variable with a bracket label gets the escaped label. Every other case
		// returns the raw, unescaped name.
		String type = pVar.getType();
		String name = pVar.getName();

		if (type.equals("brd_doc")) {
			String label = getPVarNameWithBracket(facade, name);
			if (null != label) {
				return StringFormatter.escapeXml(label);
			}
		}
		return pVar.getName();
	}

	/**
	 * 指定されたラベルを取得します。特殊変数名(**で開始する)にも対応しています。
	 * @param facade プロセス定義
	 * @param name 参照する変数名
	 * @return ラベル。文書のラベル/もしくは特殊変数の言語化された文字列が取得される。これは値ではない。
	 */
	public String getPVarLabel(WfProcessDefinitionFacade facade, String name) {
		// A name starting with "**" is resolved as a special variable. For example, "**title"
		// looks up SpecialPVars.title and returns its localized label.
		if (name.startsWith("**")) {
			SpecialPVars s = SpecialPVars.valueOf(name.substring(2));
			if (null != s) {
				return s.getLabel(new HibikiMessageTool());
			} else {
				return name; // fail-safe.
			}
		} else {
			// This overload does not check the variable's type. Any name that has binder-backed
			// document info gets the escaped bracket label.
			String label = getPVarNameWithBracket(facade, name);
			if (null != label) {
				return StringFormatter.escapeXml(label);
			}
			return name;
		}
	}

	/**
	 * The first info entry with a non-null binder and a matching pVarName wins. For example,
	 * "doc1" whose activity title is "Approve" becomes "[doc1] Approve". If nothing matches, the
	 * method returns null, and callers then fall back to the plain name.
	 */
	private String getPVarNameWithBracket(WfProcessDefinitionFacade facade, String name) {
		final List<Validations.PVarAndDocumentInfo> infoList = Validations.getPVarAndDocumentInfoList(facade);
		for (Validations.PVarAndDocumentInfo info : infoList) {
			if (null != info.binder && info.pVarName.equals(name)) {
				return "[" + name + "] " + info.activityTitle;
			}
		}
		return null;
	}

	/**
	 * 自由に値を設定可能なPVar選択セレクトを生成します。
	 * @param pdef プロセス定義
	 * @return セレクト
	 */
	public HtmlSelectElement pVarSelect(WfProcessDefinitionFacade pdef) {
		HtmlSelectElement r = new HtmlSelectElement();
		r.setSize(1);
		r.addOption("");
		// Every variable is listed, of any type, in natural sorted order.
		List<WfPVarDefinition> sorted = new ArrayList<>(pdef.getPVarUnmodifiableCollection());
		Collections.sort(sorted);
		for (WfPVarDefinition p : sorted) {
			r.addOption(p.getName());
		}
		return r;
	}

	/**
	 * 指定された型のPVarを選択するセレクトを生成します。
	 * @param pdef プロセス定義
	 * @param type PVarの型
	 * @return セレクト
	 */
	public HtmlSelectElement pVarSelect(WfProcessDefinitionFacade pdef, String type) {
		HtmlSelectElement r = new HtmlSelectElement();
		r.setSize(1);
		r.addOption("");
		List<WfPVarDefinition> sorted = new ArrayList<>(pdef.getPVarUnmodifiableCollection());
		Collections.sort(sorted);
		for (WfPVarDefinition p : sorted) {
			// The type must match exactly, as a case-sensitive string equality, so a null or
			// unknown type yields only the blank option.
			if (p.getType().equals(type)) {
				r.addOption(p.getName());
			}
		}
		return r;
	}

	/**
	 * 【活動】「文書処理」用の文書を指定するセレクトを生成します。
	 * @param pdef プロセス定義
	 * @return セレクト
	 */
	public HtmlSelectElement documentSelect(WfProcessDefinitionFacade pdef) {
		HibikiMessageTool text = new HibikiMessageTool();

		// After binding from the bean, if the bound value is not found among the options, it is
		// appended. A stored value that no longer matches any variable therefore still appears in
		// the list.
		HtmlSelectElement r = new HtmlSelectElement() {
			@Override
			public HtmlAbstractSelectElement setValueFromBean(Object bean) {
				super.setValueFromBean(bean);

				if (selected != null) {
					if (findOption(selected) != null) {
						return this;
					} else {
						addOption(selected);
					}
				}

				return this;
			}
		};

		r.setSize(1);
		// The empty value is paired with a localized "no selection" label. getDocumentSelectString
		// shows the same text for a blank value.
		r.addOption(new Object[] {"", text.get("activity.definition.selectDocument.noSelection", "Wf")});
		List<String> pointers = new ArrayList<>(10);

		// Every brd_doc name starts as an external candidate. Names that have binder-backed info
		// are moved to the internal group below.
		for (WfPVarDefinition p : pdef.getPVarUnmodifiableCollection()) {
			if ("brd_doc".equals(p.getType())) {
				pointers.add(p.getName());
			}
		}

		final List<Validations.PVarAndDocumentInfo> infoList = Validations.getPVarAndDocumentInfoList(pdef);
		if (!infoList.isEmpty()) {
			List<Object[]> o = new ArrayList<>(infoList.size());
			// Only entries with a binder go into the internal group, in infoList order. Removing a
			// name that is not in pointers leaves the list unchanged.
			for (Validations.PVarAndDocumentInfo info : infoList) {
				String pVarName = info.pVarName;
				if (null != info.binder) {
					String activityTitle = info.activityTitle;
					o.add(new Object[] {pVarName, "[" + pVarName + "] " + activityTitle});
					pointers.remove(pVarName);
				}
			}
			if (!o.isEmpty()) {
				r.addOptGroup(text.get("jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask.internalDocuments", "Wf"), o);
			}
		}

		if (!pointers.isEmpty()) {
			// Only the external group is sorted. Empty groups are not added at all.
			Collections.sort(pointers);
			r.addOptGroup(text.get("jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask.externalDocuments", "Wf"), pointers);
		}

		return r;
	}

	/**
	 * 文書を選択するセレクトの選択肢文字列を取得します。
	 * @param pdef プロセス定義
	 * @param pVarName 選択された値
	 * @return 選択肢文字列
	 */
	public String getDocumentSelectString(WfProcessDefinitionFacade pdef, String pVarName) {
		String name;
		// The method returns one of three results. A blank or null value gives the localized
		// no-selection text. An unlabelled name is wrapped, so "doc2" becomes "[doc2]". A labelled
		// name, or a "**" special name, is returned as its label without extra brackets.
		if (StringUtils.isNotBlank(pVarName)) {
			name = getPVarLabel(pdef, pVarName);
			// getPVarLabel returns the same instance when no label is defined
			if (name == pVarName) {
				name = "[" + name + "]";
			}
		} else {
			name = new HibikiMessageTool().get("activity.definition.selectDocument.noSelection", "Wf");
		}
		return name;
	}

}
