/*
 * Serves the approval-route settings and application screens as DWR remote calls. Each public
 * method reads the request's session and account, which the constructor captures, and calls the
 * Sanction managers. It returns either a JSON string or a bean that the caller serializes.
 * Hierarchies travel both ways: SanctionHierarchy is flattened into JSSanctionHierarchy (levels
 * plus a pre-order org list that refers to children by id) for the client, and client JSON comes
 * back through toJSSanctionHierarchy(String) and toSanctionHierarchy before hierarchyManager.save.
 * Each hierarchy sent out carries the stored max update dates and accounts so a later save can
 * pass them back. Manager failures mostly surface as RuntimeException carrying getMsgToView, after
 * the object and operation type are set.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.dwr;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionConfig;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteProcessManager;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionCategory;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionOrg;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranchDetail;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.smartdb.sanction.impl.SanctionRouteProcessManagerImpl;
import jp.co.fenritia.hibiki.toolbox.html.HibikiVm;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.insuite.AccountGroupSuperior;
import jp.co.fenritia.insuite.common.account.utils.InvisibleAccountFilterUtil;
import jp.co.fenritia.insuite.common.action.InvisibleAccountFilter;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiVelocityEngine;
import jp.co.fenritia.insuite.system.utils.DateSelector;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import uk.ltd.getahead.dwr.WebContext;
import uk.ltd.getahead.dwr.WebContextFactory;

/**
 * Instances are built per DWR call. Every field except velocityEngine depends on a live
 * WebContext, so methods that use hierarchyManager, session or account need to run inside a DWR
 * request.
 */
public class SanctionRemote {

	/**
	 * Static so the nested static beans (JSSanctionHierarchy, JSOrg) can log through the same
	 * logger as the outer class.
	 */
	private static final Log log = LogFactory.getLog(SanctionRemote.class);

	/**
	 * Requesting user's account. It is stamped as updater in toSanctionHierarchy (0 when null) and
	 * passed to InvisibleAccountFilterUtil when trimming group trees.
	 */
	private Account account;
	/**
	 * Verified session of the request; getSanctionRSGroupTree and getSanctionRSGroupChildren read
	 * its owner.
	 */
	private Session session;

	/**
	 * Package-private and set only when a WebContext exists; otherwise it stays null.
	 */
	SanctionHierarchyManager hierarchyManager;
	private final HibikiVelocityEngine velocityEngine;

	/**
	 * WebContextFactory.get() returns null outside a DWR call. In that case the session, account
	 * and hierarchy manager are skipped, and only the velocity engine is looked up.
	 */
	public SanctionRemote() throws Exception {
		WebContext wContext = WebContextFactory.get();
		if (wContext != null) {
			this.session = SessionValidator
					.verifySession(wContext.getHttpServletRequest());
			this.account = SessionValidator.getAccount(wContext.getHttpServletRequest());
			this.hierarchyManager = Sanction.getInstance().getSanctionHierarchyManager();
		}

		// Assigned regardless of the WebContext branch, because the field is final.
		velocityEngine = Application.getInstance()
				.getHibikiApplication().getVelocityEngine();
	}

	/**
	 * 申請経路階層ツリーのダミーデータをjsonに変換して返す
	 *
	 * @param generationId
	 *            世代ID
	 * @return ダミーデータを表す 文字列
	 */
	public String getDummySanctionHierarchyString(int generationId) {

		// Builds the fixed in-memory sample tree and marks it with load type 2, the same value
		// getSanctionHierarchyString uses. json-lib then serializes the bean through its getters.
		JSSanctionHierarchy dummy = getDummySanctionHierarchy(generationId);
		dummy.setLoadType(2);

		JSONObject dummyJSON = JSONObject.fromObject(dummy);

		return dummyJSON.toString();
	}

	/**
	 * 申請経路階層ツリーをjsonに変換して返す
	 *
	 * @param generationId
	 *            世代ID
	 * @return 申請経路階層ツリーを表す文字列
	 */
	public String getSanctionHierarchyString(int generationId) {

		// Load type 2 tags data read from the sanction tables. It travels back in the client JSON
		// and is handed to hierarchyManager.save as jssh.getLoadType().
		JSSanctionHierarchy resultHierarchy = getSanctionHierarchy(generationId);

		resultHierarchy.setLoadType(2);

		JSONObject resultJSON = JSONObject.fromObject(resultHierarchy);

		return resultJSON.toString();

	}

	/**
	 * insuite（次世代）マスタから取得した申請経路階層ツリーと現在の申請経路階層ツリーのマージを表す文字列に変換する
	 *
	 * @param rootId
	 * @param generationId
	 * @return マージされた申請経路階層ツリーを表す文字列
	 */
	public String getInsuiteMasterHierarchyString(final int rootId,
			final int generationId) {
		// Load type 1 tags a tree taken from the account master, as opposed to 2 for the stored
		// hierarchy. save receives whichever value the client returns.
		JSSanctionHierarchy h = getInsuiteMasterHierarchy(rootId,generationId);

		h.setLoadType(1);

		JSONObject json = JSONObject.fromObject(h);

		return json.toString();
	}


	/**
	 * 設定役職が他の承認経路に使用されているか判別する
	 * @param level_id
	 * @param generationId
	 * @return
	 */
	public boolean isLevelUsedByOthers(long level_id, int generationId) {
		// The manager fills this list with route names. Only the boolean is returned to the
		// caller.
		List<String> routeName = new ArrayList<String>();
		boolean isUsed = true;
		try {
			// A non-positive level id, for example 0 for a level not yet saved, is reported as
			// unused without querying.
			if (level_id > 0) {
				isUsed = hierarchyManager.isLevelUsedByOthers(level_id, generationId,
						routeName);
			} else {
				isUsed = false;
			}
		} catch (SanctionException e) {
			log.error("Failed to get isLevelUsedByOthers().", e);
			e.setObjectType("step");
			e.setOperationType(3);
			throw new RuntimeException(e.getMsgToView());
		}
		return isUsed;
	}


	public String isSpecGroupUsedByConfirm(String gidStr, long levelId, int generationId) {
		// Answers with JSON such as {"isUsed":true,"usedGroupName":["A","B"]}, where the names are
		// those the manager adds to usedGroupName.
		JSONObject root = new JSONObject();
		List<String> usedGroupName = new ArrayList<String>();
		boolean isUsed = true;
		try {

			isUsed = hierarchyManager.isSpecGroupUsedByConfirm(gidStr, levelId, generationId,usedGroupName);
			root.put("isUsed",isUsed);
			root.put("usedGroupName",usedGroupName);
		} catch (SanctionException e) {
			log.error("Failed to get isSpecGroupUsedByConfirm().", e);
			e.setObjectType("step");
			e.setOperationType(3);
			throw new RuntimeException(e.getMsgToView());
		}
		return root.toString();
	}


	/**
	 * 申請経路階層を取得する
	 *
	 * @param generationId
	 *            世代ID
	 *            <code>0</code>を指定するとアクティブな申請経路階層を取得する
	 * @return 申請経路階層を表すクラス
	 */
	public JSSanctionHierarchy getSanctionHierarchy(int generationId) {

		SanctionHierarchy h = null;

		try {
			// SanctionConfig.ACTIVE_GENERATION selects the active hierarchy instead of a specific
			// generation.
			if (generationId == SanctionConfig.ACTIVE_GENERATION) {
				h = hierarchyManager.getActiveSanctionHierarchy();
			} else {
				h = hierarchyManager.getSanctionHierarchy(generationId);
			}
		} catch (SanctionException e) {
			log.error("Failed to get SanctionHierarchy from database.", e);
			e.setObjectType("step");
			e.setOperationType(3);
			throw new RuntimeException(e.getMsgToView());
		}

		// A null or empty hierarchy yields an empty skeleton. That skeleton still carries the max
		// update data, so the client can save a first version.
		if (h != null && !h.isEmpty()) {
		} else {
			return getEmptySanctionHierarchy(generationId);
		}

		JSSanctionHierarchy resultHierarchy = toJSSanctionHierarchy(h);

		// The stored max update dates and accounts are attached so a later saveSanctionHierarchy
		// can compare them with the database.
		String[] maxUpdDateAndAccountId = getHierarchyMaxUpdDateAndAccountId(generationId);

		resultHierarchy.setMaxUpdDateAndAccountId(maxUpdDateAndAccountId);

		return resultHierarchy;
	}

	/***
	 * SanctionHierarchyManagerにより申請経路階層のマックス更新日と更新者IDを取得する
	 * @param generationId
	 * @return String型の日付配列
	 */
	String[] getHierarchyMaxUpdDateAndAccountId(final int generationId) {
		// The manager returns one string per element. The JSSanctionHierarchy field notes say each
		// element joins date and account id with ",". A failure is logged and rethrown as a
		// RuntimeException.
		String[] maxUpdDateAndAccountId;
		try {
			maxUpdDateAndAccountId = hierarchyManager.getMaxUpdDateAndAccountId(generationId);
		} catch (SanctionException e) {
			log.error("Failed to get MaxUpdDate for hierarchy.",e);
			maxUpdDateAndAccountId = new String[2];
			maxUpdDateAndAccountId[0]="";
			maxUpdDateAndAccountId[1]="";
			throw new RuntimeException(e.getMsgToView());
		}
		return maxUpdDateAndAccountId;
	}

	/**
	 * SanctionHierarchyをJSSanctionHierarchyに変換する
	 *
	 * @param h
	 * @return
	 */
	JSSanctionHierarchy toJSSanctionHierarchy(SanctionHierarchy h) {
		// Converts levels one for one and copies each level's spec accounts as JSAccount. Orgs are
		// flattened by traverseOrgs. A spec-account lookup failure aborts the whole conversion.
		JSSanctionHierarchy result = new JSSanctionHierarchy();

		// generationId の設定
		result.setGenerationId(h.getGenerationId());

		// SanctionLevelのlist を変換する
		List<SanctionLevel> levels = h.getSanctionLevels();
		List<JSLevel> jsLevels = new ArrayList<JSLevel>();

		for (SanctionLevel l : levels) {
			JSLevel jsl = new JSLevel();

			// id セット
			jsl.setId(l.getLevelId());
			// name セット
			jsl.setName(l.getLevelTitle());
			// type セット
			jsl.setType(l.getType());
			// sort セット
			jsl.setSort(l.getSort());
			// updateFlg セット
			jsl.setUpdateFlg(l.getUpdateFlg());
			// jsSpecAccounts セット
			AccountList specList;
			try {
				specList = l.getSpecAccountList();
				for (int i = 0; i < specList.size(); i++) {
					jsl.addSpecAccount(new JSAccount(specList.getAccount(i)));
				}
			} catch (SanctionException e) {
				log.error("Failed to get Account.", e);
				throw new RuntimeException(e.getMsgToView());
			}

			jsLevels.add(jsl);
		}

		result.setLevels(jsLevels);

		// SanctionOrgのlistを変換する
		List<SanctionOrg> orgs = h.getSanctionOrgs();
		// The org tree is flattened into this list; each JSOrg keeps only child account ids, not
		// child objects.
		List<JSOrg> jsOrgs = new ArrayList<JSOrg>();

		traverseOrgs(orgs, jsOrgs);

		result.setOrgs(jsOrgs);

		return result;
	}

	/**
	 * SanctionOrg の 再帰集合を JSOrgリストに設定してゆく １．　トップ組織から始める ２．　子供組織があれば処理する
	 *
	 * @param orgs
	 * @param jsOrgs
	 *            変換結果を追加するリスト
	 */
	private void traverseOrgs(List<SanctionOrg> orgs, List<JSOrg> jsOrgs) {
		// Appends each org before recursing into its children, so the list is pre-order. Example:
		// top T with children A and B, where A has child C, gives T, A, C, B.
		for (SanctionOrg o : orgs) {
			JSOrg jso = new JSOrg();
			jso.setAccount(o.getAccount());
			jso.setLevel_id(o.getLevelId());
			jso.setParent(o.getParentId());
			jso.setUpdateFlg(o.getUpdateFlg());
			jso.setGenerationId(o.getGenerationId());

			List<SanctionOrg> children = o.getChildren();
			List<Integer> childIds = new ArrayList<Integer>();
			if (children != null) {
				for (SanctionOrg org : children) {
					// Children are reduced to their account ids. The client rebuilds the tree from
					// these ids and from each entry's parent field.
					childIds.add(org.getAccount().getId());
				}
			}

			jso.setChildren(childIds);

			jsOrgs.add(jso);

			if (children != null && children.size() > 0) {
				traverseOrgs(children, jsOrgs);
			}
		}

	}

	/**
	 * JSSanctionHierarchyをSanctionHierarchyに変換する
	 *
	 * @param jssh
	 * @return 変換したSanctionHierarchy
	 */
	SanctionHierarchy toSanctionHierarchy(JSSanctionHierarchy jssh) {
		// Reverse of toJSSanctionHierarchy. Accounts are resolved through the AccountManager of
		// the hierarchy's generation. Every level and org row gets the same update time and
		// updater, and delFlg 0.
		SanctionHierarchy h = new SanctionHierarchy();

		// generationId をJSONオブジェクトから取得
		int generationId = jssh.getGenerationId();

		AccountManager am = getAccountManager(generationId);

		h.setGenerationId(generationId);

		// jsLevel の リストからSanctionLevel のリストにコンバートする
		List<JSLevel> jsLevels = jssh.getLevels();
		List<SanctionLevel> levels = new ArrayList<SanctionLevel>();

		// A single timestamp is taken once and shared by all rows of this save.
		String date = DateUtil.serializeDate();
		// Without a session account, the updater is recorded as 0.
		int updAccountId = (account == null) ? 0 : account.getId();

		if (jsLevels != null) {
			for (JSLevel jsl : jsLevels) {
				SanctionLevel l = new SanctionLevel();

				int specAccountId = 0;

				Account specAccount = null;

				try {
					// Only the first spec account is looked up. Lookup failures are logged and do
					// not stop the conversion.
					if (jsl.getSpecAccounts().size() > 0) {
						JSAccount jsSpecAccount = jsl.getSpecAccounts().get(0);
						specAccountId = jsSpecAccount.getId();
					}
					specAccount = am.getAccountInstance(specAccountId);
				} catch (Exception e) {
					log.error("Failed to get Account, id:" + specAccountId
							+ ", generationId: " + generationId, e);
				}

				// id セット
				l.setGenerationId(generationId);
				// The level's spec account value is the comma-joined id string from
				// getSpecAccountsString. For example, ids 5 and 9 give "5,9".
				l.setLevelId(jsl.getId());
				// levelTitle セット
				l.setLevelTitle(jsl.getName());
				// sort セット
				l.setSort(jsl.getSort());
				// spec account セット
				l.setSpecAccount(jsl.getSpecAccountsString());
				// type セット
				l.setType(jsl.getType());
				// updateFlg セット
				l.setUpdateFlg(jsl.getUpdateFlg());
				// 更新者・更新日セット
				l.setUpdAccount(updAccountId);
				l.setUpdDate(date);
				l.setDelFlg(0);

				levels.add(l);
			}
		}

		h.setSanctionLevels(levels);

		// jsOrg の リストをSanctionOrg のリストにコンバートする
		List<SanctionOrg> orgs = new ArrayList<SanctionOrg>();
		List<JSOrg> jsOrgs = jssh.getOrgs();
		// When an account lookup fails, the org keeps a null account and the loop continues.
		// Children are set to null because parent links are carried by parentId alone.
		if (jssh.getOrgs() != null) {
			for (JSOrg jso : jsOrgs) {

				SanctionOrg org = new SanctionOrg();
				Account account = null;
				try {
					account = am.getAccountInstance(jso.getId());
				} catch (Exception e) {
					log.error("Failed to get Account, id:" + jso.getId()
							+ ", generationId: " + generationId, e);
				}
				org.setAccount(account);
				org.setChildren(null);
				org.setDelFlg(0);
				org.setLevelId(generationId);
				// levelの設定
				org.setLevelId(jso.getLevel_id());
				// parentの設定
				int parentId = jso.getParent();
				// Parent linkage is by account id. toJSOrgList reads it from the JSON "parent"
				// key.
				org.setParentId(parentId);
				// updateFlgの設定
				org.setUpdateFlg(jso.getUpdateFlg());
				// generationId の設定
				org.setGenerationId(jso.getGenerationId());
				// 更新者・更新日セット
				org.setUpdAccount(updAccountId);
				org.setUpdDate(date);
				orgs.add(org);
			}
		}

		h.setSanctionOrgs(orgs);

		return h;
	}

	/**
	 * Protected so a subclass can supply another AccountManager. toSanctionHierarchy and
	 * _getSortedJSOrgs resolve accounts through this method.
	 */
	protected AccountManager getAccountManager(final int generationId) {
		return Sanction.getAccountManager(generationId);
	}

	/**
	 * insuiteマスタから 申請経路階層を取得する
	 *
	 * @param rootId
	 *            ルートID
	 * @param generationId
	 *            世代ID
	 * @return
	 */

	JSSanctionHierarchy getInsuiteMasterHierarchy(final int rootId,
			final int generationId) {
		// Unlike getSanctionHierarchy, only a null result falls back to the empty skeleton; a
		// non-null empty hierarchy is still converted. Errors are tagged with object type
		// "isegrouptree" and operation type 10.
		SanctionHierarchy h = null;
		try {
			h = hierarchyManager.getInsuiteMasterHierarchy(rootId,
					generationId);
		} catch (SanctionException e) {
			log.error("Failed to get InsuiteMasterHierarchy.", e);
			e.setObjectType("isegrouptree");
			e.setOperationType(10);
			throw new RuntimeException(e.getMsgToView());
		}

		if (h == null) {
			return getEmptySanctionHierarchy(generationId);
		}

		JSSanctionHierarchy resultHierarchy = toJSSanctionHierarchy(h);

		String[] maxUpdDateAndAccountId = getHierarchyMaxUpdDateAndAccountId(generationId);

		resultHierarchy.setMaxUpdDateAndAccountId(maxUpdDateAndAccountId);

		return resultHierarchy;
	}

	/**
	 * 申請経路階層のダミー用データを返す メモリ上に生成するのみで永続化はしない
	 *
	 * @return 申請経路階層を表すクラス
	 */
	@SuppressWarnings("unchecked")
	JSSanctionHierarchy getDummySanctionHierarchy(final int generationId) {
		// Builds a fixed tree in memory only. Four levels have ids 1001 to 1004 with sorts 1 to 4.
		// Each org names its level by level id and its parent by org id. The children lists are
		// written to match the parent fields. It still calls the manager for max update data, so a
		// database failure also fails the sample.
		JSSanctionHierarchy hierarchy = new JSSanctionHierarchy();

		hierarchy.setGenerationId(generationId);

		List<JSLevel> levels = new ArrayList<JSLevel>();
		levels.add(new JSLevel(1001, 1, "経営会議"));
		levels.add(new JSLevel(1002, 2, "本部"));
		levels.add(new JSLevel(1003, 3, "支社"));
		levels.add(new JSLevel(1004, 4, "支店・部"));

		hierarchy.setLevels(levels);

		List<JSOrg> orgs = new ArrayList<JSOrg>();
		// The root org has parent 0 and lists every level-2 org as a child.
		orgs.add(new JSOrg(2000084, "経営会議", 1001, 0, Arrays.asList(2000086,
				2000087, 2000110, 2000111, 2000112)));

		// Level 2

		orgs.add(new JSOrg(2000086, "管理本部", 1002, 2000084, Arrays.asList(
				2000088, 2000089, 2000090, 2000091, 2000092, 2000093)));
		// Leve 3

		orgs.add(new JSOrg(2000088, "総務部", 1004, 2000086));
		orgs.add(new JSOrg(2000089, "法務部", 1004, 2000086));
		orgs.add(new JSOrg(2000090, "人事部", 1004, 2000086));
		orgs.add(new JSOrg(2000091, "経理部", 1004, 2000086));
		orgs.add(new JSOrg(2000092, "情報システム部", 1004, 2000086));
		orgs.add(new JSOrg(2000093, "内部統制推進部", 1004, 2000086));

		// Level 2
		orgs.add(new JSOrg(2000087, "営業本部", 1002, 2000084, Arrays.asList(
				2000094, 2000099, 2000100, 2000101, 2000102, 2000103, 2000104,
				2000105)));

		// Level3
		orgs.add(new JSOrg(2000094, "関東支社", 1003, 2000087, Arrays.asList(
				2000095, 2000096, 2000097, 2000098)));

		// level 4
		orgs.add(new JSOrg(2000095, "埼玉支店", 1004, 2000094));
		orgs.add(new JSOrg(2000096, "東京外環支店", 1004, 2000094));
		orgs.add(new JSOrg(2000097, "東京支店", 1004, 2000094));
		orgs.add(new JSOrg(2000098, "東京湾岸支店", 1004, 2000094));

		// Level3
		orgs.add(new JSOrg(2000099, "営業戦略事業部", 1004, 2000087));
		orgs.add(new JSOrg(2000100, "広域統括事業部", 1004, 2000087));
		orgs.add(new JSOrg(2000101, "鉄道事業部", 1004, 2000087));
		orgs.add(new JSOrg(2000102, "技術センター", 1004, 2000087));
		orgs.add(new JSOrg(2000103, "北海道支店", 1004, 2000087));
		orgs.add(new JSOrg(2000104, "東北支店", 1004, 2000087));
		orgs.add(new JSOrg(2000105, "北信越支店", 1004, 2000087));

		// Level 2

		orgs.add(new JSOrg(2000110, "業務本部", 1002, 2000084, Arrays.asList(
				2000106, 2000107, 2000108)));
		// Level 3
		orgs.add(new JSOrg(2000106, "調達開発部", 1004, 2000110));
		orgs.add(new JSOrg(2000107, "品質技術部", 1004, 2000110));
		orgs.add(new JSOrg(2000108, "業務支援部", 1004, 2000110));

		// Level2

		orgs.add(new JSOrg(2000111, "TEST3", 1002, 2000084));
		orgs.add(new JSOrg(2000112, "TEST4", 1002, 2000084));

		hierarchy.setOrgs(orgs);

		String[] maxUpdDateAndAccountId = getHierarchyMaxUpdDateAndAccountId(generationId);

		hierarchy.setMaxUpdDateAndAccountId(maxUpdDateAndAccountId);

		return hierarchy;
	}

	/**
	 * JSONでコードされた申請経路階層をDBに登録し、 結果コードと最新のMaxUpdateDateをJSON文字列で返す
	 *
	 * @param hierarchy
	 *            JSONでコードされた文字列
	 * @param maxUpdDatesFromView
	 *            View生成時に取得したMaxUpdDate
	 * @return ここでは-1エラーコード含む
	 */
	@SuppressWarnings("unchecked")
	public String saveSanctionHierarchy(final int generationId,
			String hierarchy, String[] maxUpdDatesFromView) {

		// Flow: client JSON, then JSSanctionHierarchy, then SanctionHierarchy, then
		// hierarchyManager.save. The view's max update dates are passed with them so the manager
		// can check them against the stored ones. The answer looks like
		// {"resultData":{...},"returnCode":n}.
		JSONObject result = new JSONObject();

		JSSanctionHierarchy jssh = toJSSanctionHierarchy(hierarchy);

		SanctionHierarchy h = toSanctionHierarchy(jssh);

		int returnCode = 0;
		JSSanctionHierarchy resultData = new JSSanctionHierarchy();
		try {
			returnCode = hierarchyManager.save(generationId,jssh.getLoadType(), h,
					maxUpdDatesFromView);
			// Fresh max update data is read after the save so the client can save again without
			// reloading.
			String[] maxUpdDateAndAccountId = getHierarchyMaxUpdDateAndAccountId(generationId);
			resultData.setMaxUpdDateAndAccountId(maxUpdDateAndAccountId);
		} catch (SanctionException e) {
			log.error("Failed to save Sanction Hierarchy:"+e);
			// Error number -7 is returned to the client as JSON with returnCode and errorMsg, not
			// thrown. Every other error number becomes a RuntimeException.
			if (e.getErrNo() == -7) {
				result.put("returnCode", e.getErrNo());
				result.put("errorMsg", e.getMsgToView());
				return result.toString();
			}
			returnCode = -1;
			e.setObjectType("step");
			e.setOperationType(5);
			throw new RuntimeException(e.getMsgToView());
		}
		// resultData carries only the update stamps; its levels and orgs stay null.
		result.put("resultData", JSONObject.fromObject(resultData));
		result.put("returnCode", returnCode);

		return result.toString();
	}

	/**
	 * 承認者情報のJSONを JSLevel のリストに変換する
	 *
	 * @param levels
	 *            JSON形式の承認者
	 * @return List<JSLevel>
	 */

	@SuppressWarnings("unchecked")
	List<JSLevel> toJSLevelList(JSONArray levels) {

		// Each element must be an object with id, name, sort, updateFlg, specAccounts and type.
		int size = levels.length();
		List<JSLevel> jsLevels = new ArrayList<JSLevel>();

		for (int i = 0; i < size; i++) {
			JSONObject level = (JSONObject) levels.get(i);

			JSLevel jsLevel = new JSLevel();

			jsLevel.setId(level.getLong("id"));
			jsLevel.setName(level.getString("name"));
			jsLevel.setSort(level.getInt("sort"));
			jsLevel.setUpdateFlg(level.getInt("updateFlg"));

			// Each spec account object is turned into a JSAccount by
			// JSLevel.addSpecAccount(JSONObject).
			JSONArray spec = level.getJSONArray("specAccounts");

			for (int c = 0; c < spec.length(); c++) {
				JSONObject account = spec.getJSONObject(c);
				jsLevel.addSpecAccount(account);
			}

			jsLevel.setType(level.getInt("type"));
			jsLevels.add(jsLevel);

		}

		return jsLevels;
	}

	public String getSortedJSOrgs(final String strOrgs, final String addOrgIds,
			final int parentId, final long levelId) {

		// Returns the merged and sorted org list as a JSON array string.
		List<JSOrg> jsOrgs = _getSortedJSOrgs(strOrgs, addOrgIds, parentId,
				levelId);

		return JSONArray.fromCollection(jsOrgs).toString();
	}

	public String getMultiSortedJSOrgs(final Map<String, ParamsSortedJSOrgs> params) {
		// Runs _getSortedJSOrgs once per map key. Each key maps to a one-element array that wraps
		// the sorted list, for example {"k":[[{...},{...}]]}.
		Iterator<Map.Entry<String, ParamsSortedJSOrgs>> it = params.entrySet().iterator();
        JSONObject jo = new JSONObject();
        while(it.hasNext()){
        	Map.Entry<String, ParamsSortedJSOrgs> entry = it.next();
        	String key = entry.getKey();
        	ParamsSortedJSOrgs value = params.get(key);
        	List<JSOrg> jsOrgs = _getSortedJSOrgs(value.getStrOrgs(), value.getAddOrgIds(), value.getParentId(), value.getLevelId());
        	JSONArray data = JSONArray.fromCollection(jsOrgs);
        	jo.put(key, new JSONArray().put(data));
        }
        return jo.toString();
	}

	@SuppressWarnings("unchecked")
	public List<JSOrg> _getSortedJSOrgs(final String strOrgs, final String addOrgIds, int parentId,
			long levelId) {
		// Merges the orgs already on screen (strOrgs) with new ones whose ids come from addOrgIds,
		// then sorts the whole list. New orgs get the given parent and level, updateFlg 1 and an
		// empty child list.
		List<JSOrg> jsOrgs = toJSOrgList(JSONArray.fromString(strOrgs));
		JSONArray orgIds = JSONArray.fromString(addOrgIds);

		int size = orgIds.length();

		for (int i = 0; i < size; i++) {
			// Elements of addOrgIds must be JSON integers, or the cast fails.
			int id = (Integer) orgIds.get(i);
			JSOrg org = new JSOrg();
			org.setChildren(new ArrayList<Integer>(0));
			org.setId(id);
			org.setLevel_id(levelId);

			String name = "";
			try {
				// The new org's generationId was never set, so it keeps the int default 0 and the
				// account is resolved through getAccountManager(0). A failed lookup leaves the
				// name empty.
				name = getAccountManager(org.getGenerationId())
						.getAccountInstance(id).getName();
			} catch (Exception e) {
				log.error("Failed to get account, id:" + id);
			}

			org.setName(name);
			org.setParent(parentId);
			org.setUpdateFlg(1);

			jsOrgs.add(org);
		}

		// Sorting uses JSOrg.compareTo, which loads both accounts for every comparison. Orgs whose
		// account cannot be loaded sort first.
		Collections.sort(jsOrgs);

		return jsOrgs;
	}

	/**
	 * JSONArray で表される組織情報のリストを返す
	 *
	 * @param orgs
	 *            JSONArray
	 * @return List<JSOrg>
	 */
	@SuppressWarnings("unchecked")
	List<JSOrg> toJSOrgList(JSONArray orgs) {
		// Each element must carry id, level_id, name, parent, updateFlg, generationId and an
		// integer array children.
		int size = orgs.length();
		List<JSOrg> jsOrgs = new ArrayList<JSOrg>();

		for (int i = 0; i < size; i++) {
			JSONObject org = (JSONObject) orgs.get(i);
			JSOrg jsOrg = new JSOrg();

			jsOrg.setId(org.getInt("id"));
			jsOrg.setLevel_id(org.getLong("level_id"));
			jsOrg.setName(org.getString("name"));
			jsOrg.setParent(org.getInt("parent"));
			jsOrg.setUpdateFlg(org.getInt("updateFlg"));
			jsOrg.setGenerationId(org.getInt("generationId"));

			JSONArray children = org.getJSONArray("children");
			int count = children.length();

			List<Integer> childIds = new ArrayList<Integer>();

			for (int j = 0; j < count; j++) {
				childIds.add((Integer) children.get(j));
			}
			jsOrg.setChildren(childIds);
			jsOrgs.add(jsOrg);
		}

		return jsOrgs;
	}

	/**
	 * Parses the save payload. generationId, loadType, levels and orgs are required. The
	 * max-update fields are not read here, because saveSanctionHierarchy receives them as a
	 * separate argument.
	 */
	JSSanctionHierarchy toJSSanctionHierarchy(String hierarchy) {
		JSONObject jsonObj = JSONObject.fromObject(hierarchy);

		int generationId = jsonObj.getInt("generationId");
		int loadType = jsonObj.getInt("loadType");

		List<JSLevel> jsLevels = toJSLevelList(jsonObj.getJSONArray("levels"));
		List<JSOrg> jsOrgs = toJSOrgList(jsonObj.getJSONArray("orgs"));

		JSSanctionHierarchy h = new JSSanctionHierarchy();
		h.setGenerationId(generationId);
		h.setLevels(jsLevels);
		h.setOrgs(jsOrgs);
		h.setLoadType(loadType);

		return h;
	}

	/**
	 * Used when no hierarchy exists. The lists are empty, not null, so the client can iterate
	 * them; the max update data is still attached.
	 */
	private JSSanctionHierarchy getEmptySanctionHierarchy(int generationId) {
		JSSanctionHierarchy h = new JSSanctionHierarchy();
		h.setGenerationId(generationId);
		h.setLevels(new ArrayList<JSLevel>());
		h.setOrgs(new ArrayList<JSOrg>());

		String[] maxUpdDateAndAccountId = getHierarchyMaxUpdDateAndAccountId(generationId);

		h.setMaxUpdDateAndAccountId(maxUpdDateAndAccountId);

		return h;
	}

	/**
	 * 承認経路目次のツリーを返す
	 *
	 * @param generationId
	 *            世代ID
	 * @return
	 */
	public SanctionCategory getSanctionCategoryTree(int generationId) {
		// Any generationId of 0 or less selects the active category tree.
		SanctionCategory result = null;
		try {
			if (generationId > 0) {
				result = Sanction.getInstance().getSanctionCategoryManager()
						.getSanctionCategoryTree(generationId);
			} else {
				result = Sanction.getInstance().getSanctionCategoryManager()
						.getActiveSanctionCategoryTree();
			}
		} catch (SanctionException e) {
			e.setObjectType("category");
			e.setOperationType(3);
			throw new RuntimeException(e.getMsgToView());
		}
		return result;

	}

	/**
	 * 申請画面用の承認経路目次と経路を返す
	 *
	 * @param generationId
	 * @return
	 */
	public SanctionCategory getSanctionCategoryTreeForProcess(int generationId) {
		// A generationId below 1 is replaced by the active account generation. The manager fills
		// topCategory and topRoutes in place, and the routes are then attached to the matching
		// categories.
		SanctionRouteProcessManager manager = new SanctionRouteProcessManagerImpl();
		SanctionCategory topCategory = new SanctionCategory();
		Map<Long, List<SanctionRoute>> topRoutes = new HashMap<Long, List<SanctionRoute>>();

		try {
			if(generationId < 1){
				generationId = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
			}

			manager.getCategoryAndTopRouteList(generationId, topCategory, topRoutes);

			if (topCategory != null && topRoutes != null) {
				addRoutesToCategory(topCategory, topRoutes);
			}
			return topCategory;
		} catch (SanctionException e) {
			log.error("failed to get SanctionCategoryTree for process!",e);
			e.setObjectType("category");
			e.setOperationType(3);
			throw new RuntimeException(e.getMsgToView());
		}

	}

	private void addRoutesToCategory(SanctionCategory category,
			Map<Long, List<SanctionRoute>> topRoutes) {
		// topRoutes is keyed by category id. A category with an entry gets its routes replaced by
		// JSRouteBean copies, and a category without one keeps its routes unchanged. The method
		// recurses into every child, depth first.
		long categoryId = category.getCategoryId();
		List<JSRouteBean> list = new ArrayList<JSRouteBean>();
		List<SanctionCategory> children = category.getChildren();
		if (topRoutes.containsKey(categoryId)) {
			List<SanctionRoute> routes = topRoutes.get(categoryId);
			Iterator<SanctionRoute> it = routes.iterator();
			while (it.hasNext()) {
				SanctionRoute r = it.next();
				list.add(new JSRouteBean(r.getRouteId(),r.getRouteTitle()));
			}
			category.setRoutes(list);
		}

		if (children != null && children.size() > 0) {
			Iterator<SanctionCategory> child = children.iterator();
			while (child.hasNext()) {
				SanctionCategory c = child.next();
				addRoutesToCategory(c, topRoutes);
			}
		}
	}

	/**
	 * Non-static inner bean sent to the application screen. routeTitleShort is computed from
	 * routeTitle by StringFormatter.escapeXml2 with 20 only in the constructor; setRouteTitle does
	 * not recompute it.
	 */
	public class JSRouteBean {

		private long routeId = 0;

		private String routeTitle = "";
		private String routeTitleShort = "";

		public String getRouteTitleShort() {
			return routeTitleShort;
		}

		public void setRouteTitleShort(String routeTitleShort) {
			this.routeTitleShort = routeTitleShort;
		}

		public JSRouteBean(long routeId, String routeTitle) {
			this.routeId = routeId;
			this.routeTitle = routeTitle;
			StringFormatter formatter = new StringFormatter();

			this.routeTitleShort = formatter.escapeXml2(routeTitle, 20);
		}

		public long getRouteId() {
			return routeId;
		}

		public void setRouteId(long routeId) {
			this.routeId = routeId;
		}

		public String getRouteTitle() {
			return routeTitle;
		}

		public void setRouteTitle(String routeTitle) {
			this.routeTitle = routeTitle;
		}
	}


	@SuppressWarnings("unchecked")
    public int saveSanctionCategoryListFromView(int generationid,String jsonModifyDataList,String maxUpdDateFromView){

		// Null, empty, or "[]" input returns 1 without calling the manager. Otherwise the
		// manager's result code is returned unchanged.
		if(jsonModifyDataList == null || jsonModifyDataList.length() < 1){
			return 1;
		}

	    JSONArray objArray = JSONArray.fromString(jsonModifyDataList);

	    int size = objArray.length();

	    if(size < 1){
	     return 1;
	    }

	    List<SanctionCategory> list = new ArrayList<SanctionCategory>();

	    SanctionCategory category;

    	for(int i=0 ;i<size;i++){
    		category = new SanctionCategory();
    		JSONObject obj = (JSONObject)objArray.get(i);

    		// Values are cast directly, so categoryId, sort, parentId and updateflg must be JSON
    		// integers. Note the lower-case key "updateflg", which differs from the camel case of
    		// the others.
    		category.setCategoryId((Integer)obj.get("categoryId"));
         	category.setCategoryTitle((String)obj.get("categoryTitle"));
         	category.setSort((Integer)obj.get("sort"));
         	category.setParentId((Integer)obj.get("parentId"));
         	category.setUpdateFlg((Integer)obj.get("updateflg"));
         	list.add(category);
    	}

     	try {
			int result = Sanction.getInstance().getSanctionCategoryManager().saveSanctionCategoryListFromView(generationid,list,maxUpdDateFromView);
			return result;
        } catch (SanctionException e) {
        	e.setObjectType("category");
        	e.setOperationType(5);
        	throw new RuntimeException(e.getMsgToView());
        }

    }

    /**
     * Failures are rethrown without setting an object or operation type.
     */
    public String getCategoryMaxUpdateDate(int generationid){

    	try {
			return Sanction.getInstance().getSanctionCategoryManager().getMaxUpdDate(generationid);
        } catch (SanctionException e) {
        	throw new RuntimeException(e.getMsgToView());
        }
    }

    /**
     * Fills only ids; routes stay null. categoryList must be comma-separated integers with no
     * spaces. "3,7,12" gives [3,7,12], while "" or "3, 7" makes Integer.valueOf throw
     * NumberFormatException.
     */
    public JSSanctionCategoryRoute getRoutesByCategory(int generationid,int categoryId,String categoryList){

        JSSanctionCategoryRoute data = new JSSanctionCategoryRoute();

    	data.setGenerationId(generationid);
    	data.setCategoryId(categoryId);

    	String[] categoryArray = categoryList.split(",");

    	List<Integer> cateLst = new ArrayList<Integer>();

    	for(int i=0;i<categoryArray.length;i++){
    		cateLst.add(Integer.valueOf(categoryArray[i]));
    	}

    	data.setCategoryIdList(cateLst);

        return data;
    }

    /**
     * Bean returned by getRoutesByCategory; routes is never set in this class.
     */
    public static class JSSanctionCategoryRoute{
    	private int generationId;
    	private int categoryId;
    	private List<Integer> categoryIdList;

    	private List<Object> routes;

		public int getCategoryId() {
			return categoryId;
		}

		public void setCategoryId(int categoryId) {
			this.categoryId = categoryId;
		}

		public int getGenerationId() {
			return generationId;
		}

		public void setGenerationId(int generationId) {
			this.generationId = generationId;
		}

		public List<Object> getRoutes() {
			return routes;
		}

		public void setRoutes(List<Object> routes) {
			this.routes = routes;
		}

		public List<Integer> getCategoryIdList() {
			return categoryIdList;
		}

		public void setCategoryIdList(List<Integer> categoryIdList) {
			this.categoryIdList = categoryIdList;
		}
    }

    /**
     * Builds the start-group tree from the fixed root account 2000000. Branches are expanded only
     * toward selectId, and the tree is then pruned by account visibility. Any failure, including
     * one from the account manager, becomes SanctionException -4 with object type "startgroup".
     */
    public JSRSGroupBean  getSanctionRSGroupTree(int generationId,boolean check,int selectId) {

        try {

            int accountId = 2000000;

            Account account = Sanction.getAccountManager(generationId).getAccountInstance(accountId);

            JSRSGroupBean root = new JSRSGroupBean();

            root.setGroupId(accountId);
            root.setGruopTitle(account.getName());
            root.setGroupStatus(account.getStatus());
            root.setGroupType(account.getType());
            root.setParentId(0);
            makeRSGroupTree(root, account, check, selectId);

            // Loaded through the application account manager from the session owner, not through
            // the generation's manager.
            final Account viewer = Application.getHibikiApplication().getAccountManager().getAccountInstance(session.getOwner());
            // A fresh, empty list from the generation's manager; filterRSGroupTree fills it with
            // the tree's ids.
            filterRSGroupTree(root,viewer,Sanction.getAccountManager(generationId).createAccountList());

            return root;
        } catch (Exception e) {
            final SanctionException se = new SanctionException(-4, e);
            // 申請経路開始グループ
            se.setObjectType("startgroup");
            se.setOperationType(3);
            throw new RuntimeException(se.getMsgToView());
        }

    }

    /**
     * Loads one level under groupId for lazy expansion. Passing 2000000 as selectId makes
     * makeRSGroupTree skip every recursion, so only direct children are built. parentId keeps its
     * default 0.
     */
    public JSRSGroupBean getSanctionRSGroupChildren(final int generationId,final int groupId,final boolean check){
        try{
            Account account = Sanction.getAccountManager(generationId).getAccountInstance(groupId);
            JSRSGroupBean group = new JSRSGroupBean();
            group.setGroupId(account.getId());
            group.setGruopTitle(account.getName());
            group.setGroupType(account.getType());
            group.setGroupStatus(account.getStatus());

            makeRSGroupTree(group, account, check, 2000000);

            final Account viewer = Application.getHibikiApplication().getAccountManager().getAccountInstance(session.getOwner());
            filterRSGroupTree(group,viewer,Sanction.getAccountManager(generationId).createAccountList());

            return group;
        } catch (Exception e) {
            final SanctionException se = new SanctionException(-4, e);
            se.setObjectType("startgroup");
            se.setOperationType(3);
            throw new RuntimeException(se.getMsgToView());
        }
    }

	/**
	 * Order matters. All node ids are collected first, then InvisibleAccountFilterUtil drops those
	 * hidden for the SANCTION_ROUTE_CONFIRM_TREE pane for the requesting account. Only after that
	 * are nodes whose id no longer remains removed from the tree.
	 */
	private void filterRSGroupTree(JSRSGroupBean group, final Account viewer, AccountList accountList)
			throws Exception {
		collectAccounts(accountList,group);

		InvisibleAccountFilterUtil.filterAccounts(accountList,
		        InvisibleAccountFilter.AccountPane.SANCTION_ROUTE_CONFIRM_TREE, this.account);

		filterAccounts(accountList,group);
	}

	/**
	 * Only children are tested, so the bean passed in is always kept. Removing a child drops its
	 * whole subtree. Iterator.remove is used because the list is changed during iteration.
	 */
	private void filterAccounts(AccountList accountList, JSRSGroupBean bean){
		if(bean != null && bean.children != null){
			Iterator<JSRSGroupBean> it = bean.children.iterator();
		    while(it.hasNext()){
		    	JSRSGroupBean child = it.next();
		    	if(accountList.contains(child.groupId)){
		    		filterAccounts(accountList,child);
		    	}else{
		    		it.remove();
		    	}
		    }
		    // Once every child has been pruned, hasChild is cleared so the client shows no
		    // expander.
		    if(bean.children.isEmpty()){
		    	bean.setHasChild(false);
		    }
		}
	}

	/**
	 * Adds ids in pre-order. Fields are read directly, since the outer class may access the nested
	 * class's private members.
	 */
	private void collectAccounts(AccountList accountList,JSRSGroupBean bean){
			if(bean != null){
				accountList.add(bean.groupId);
			    if(bean.children != null){
			    	for(JSRSGroupBean child : bean.children){
			    		collectAccounts(accountList,child);
			    	}
			    }
		    }
	}

    /**
     * Expands only accounts of Acct.TYPE_GROUP. Direct subordinates are fetched with argument 1,
     * filtered for the ACCOUNT_SELECTOR_TREE pane, then sorted. They are kept when they are groups
     * or projects and, unless check is true, also STATUS_ACTIVE. A child is recursed into only
     * when its full subordinate list (argument 0) contains selectId.
     */
    private void makeRSGroupTree(JSRSGroupBean root, Account account, boolean check,int selectId) throws Exception{

		if (account.getType() != Acct.TYPE_GROUP) {
			return;
		}
		AccountList accountlist = null;
		List<Account> list = null;
		ArrayList<JSRSGroupBean> beans = null;
		JSRSGroupBean bean = null;

		try {
			// Failure to list subordinates is turned into the same "startgroup" -4 error the
			// public entry points use.
			accountlist = account.getSubordinateGroupAccountList(1);

		} catch (Exception e) {
			log.error("get accountList failed",e);
	        final SanctionException se = new SanctionException(-4, e);
	        se.setObjectType("startgroup");
	        se.setOperationType(3);
	        throw new RuntimeException(se.getMsgToView());
		}

		// With no subordinates, root's children stay null and hasChild is left unchanged.
		if (!accountlist.isEmpty()) {

			InvisibleAccountFilterUtil.filterAccounts(accountlist,
			        InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_TREE, this.account);

			accountlist.setSorted(true);
			list = accountlist.getObjectListStrict();
			beans = new ArrayList<JSRSGroupBean>();

			for (Account a : list) {
				boolean isValidType = false;
				if (a.getType() == Acct.TYPE_GROUP
 					|| a.getType() == Acct.TYPE_PROJECT ) {
     				isValidType = true;
     			}

				// check true includes inactive groups and projects. check false keeps only active
				// ones. Other account types are never added.
				if ( ( check
					? isValidType
					: (a.getStatus() == Acct.STATUS_ACTIVE && isValidType)) ) {

					bean = new JSRSGroupBean();

					// Only group nodes get the expander, because projects are never expanded by
					// makeRSGroupTree.
					if(isHasGroupChildren(a, check)) {
                        if(a.getType() == Acct.TYPE_GROUP) {
                            bean.setHasChild(true);
                        }
                    }

					bean.setParentId(account.getId());
					bean.setGruopTitle(a.getName());
					bean.setGroupId(a.getId());
					bean.setGroupStatus(a.getStatus());
					bean.setGroupType(a.getType());

					beans.add(bean);

					// selectId 2000000 means no target to reveal. A child that is itself the
					// selected group is listed but left unexpanded.
					if(selectId == 2000000 || selectId == a.getId()){
					     continue;
					}

					AccountList lst = a.getSubordinateGroupAccountList(0);

					// Recursion follows only the branch whose descendants include selectId. For
					// example, with selectId 5 under group G, only G is expanded among its
					// siblings.
					if(lst.contains(selectId) && selectId != 0 && a.getType() == Acct.TYPE_GROUP) {
						makeRSGroupTree(bean, a, check,selectId);
					}
				}
			}
			// root hasChild is re-evaluated with the same type and status rules used for the
			// children.
			root.setChildren(beans);
			if(isHasGroupChildren(account, check)) {
                root.setHasChild(true);
			}
		}
	}


	/**
	 * Applies the same filter, type and status rules as makeRSGroupTree. It returns true at the
	 * first qualifying direct subordinate, and false when there are none.
	 */
	private boolean isHasGroupChildren(Account account,boolean check)  throws Exception{
	    	AccountList accountlist = account.getSubordinateGroupAccountList(1);

	    	if (!accountlist.isEmpty()) {
	    		InvisibleAccountFilterUtil.filterAccounts(accountlist,
	    		        InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_TREE,
	    		        this.account);

	    		accountlist.setSorted(true);
	    		List<Account> list = accountlist.getObjectListStrict();

	            for (Account a : list) {
	                boolean isValidType = false;
                    if (a.getType() == Acct.TYPE_GROUP
    					|| a.getType() == Acct.TYPE_PROJECT ) {
    					isValidType = true;
    				}

                    if (check ) {
                        if(isValidType) {
                            return true;
                        }
                    }else {
	    				if ((a.getStatus() == Acct.STATUS_ACTIVE && isValidType)) {
	                        return true;
	                    }
                    }
	            }
	            return false;
	    	} else {
	    		return false;
	    	}
	}

	/**
	 * Tree node sent to the client. children stays null until makeRSGroupTree sets it, and
	 * hasChild drives whether the client can request more via getSanctionRSGroupChildren.
	 */
	public static class JSRSGroupBean {

		private int groupId;
		private String gruopTitle;
		private int groupStatus;
		private int groupType;

		private int parentId;

		private List<JSRSGroupBean> children;

		private boolean hasChild;

		public JSRSGroupBean() {

		}

		public void setGroupId(int groupId) {
			this.groupId = groupId;
		}

		public int getGroupId() {
			return this.groupId;
		}

		public void setGruopTitle(String gruopTitle) {
			this.gruopTitle = gruopTitle;
		}

		public String getGruopTitle() {
			return this.gruopTitle;
		}

		public void setParentId(int parentId) {
			this.parentId = parentId;
		}

		public int getParentId() {
			return this.parentId;
		}

		public void setChildren(List<JSRSGroupBean> children) {
			this.children = children;
		}

		public List<JSRSGroupBean> getChildren() {
			return this.children;
		}

		public void setHasChild(boolean hasChild) {
			this.hasChild = hasChild;
		}

		public boolean isHasChild() {
			return this.hasChild;
		}

		public void setGroupStatus(int groupStatus) {
			this.groupStatus = groupStatus;
		}

		public int getGroupStatus() {
			return this.groupStatus;
		}

		public void setGroupType(int groupType) {
			this.groupType = groupType;
		}

		public int getGroupType() {
			return this.groupType;
		}

	}

    /**
     * Always reads the route in the active account generation. The result is either one entry per
     * level with a confirm type other than -1, or a single header-only entry with ROUTE_NO_EXIST
     * or NO_LEVEL. activityId is echoed back so the client can match the answer to its request.
     */
    public List<JSLevelConfirmInfo> getSanctionRouteInfo(int activityId,long routeId){

    	try {
    		List<JSLevelConfirmInfo> lst = new ArrayList<JSLevelConfirmInfo>();
	    	int generationid = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
	    	SanctionRouteHierarchyManager manger = Sanction.getInstance().getSanctionRouteHierarchyManager();
			SanctionRouteHierarchy routeHierarchy = manger.getSanctionRouteHierarchy(routeId,generationid);

			if(routeHierarchy == null){
				JSLevelConfirmInfo confirmInfo = new JSLevelConfirmInfo();
				confirmInfo.setHeadInfo(JSLevelConfirmInfo.ROUTE_NO_EXIST);
				confirmInfo.setActivityId(activityId);
				confirmInfo.setRouteId(routeId);
				lst.add(confirmInfo);
				return lst;
			}

			if( routeHierarchy.getRoutes()!= null && routeHierarchy.getRoutes().size()>0){
				// Confirm information is looked up from the first route's id. When that route has
				// none, getSanctionRouteLevelList searches its branch destinations.
				Map<Long,SanctionRouteLevel > routeLevels = getSanctionRouteLevelList(routeHierarchy,routeHierarchy.getRoutes().get(0).getRouteId());
				if(routeLevels!= null && routeLevels.size()>0 && routeHierarchy.getLevels()!= null &&routeHierarchy.getLevels().size()>0){
					List<Long> finishSteps = routeHierarchy.getFinishSteps();
					// isBranch is true when the requested routeId has no direct confirm entry.
					boolean isBranch = routeHierarchy.getConfirmInfo().get(routeId)==null;
					for(int i =0;i<routeHierarchy.getLevels().size();i++){
						// Levels are visited in the hierarchy's order and matched by level id.
						// Levels absent from the route are skipped.
						SanctionRouteLevel routeLevel  = routeLevels.get(routeHierarchy.getLevels().get(i).getLevelId());

						if(routeLevel!= null && routeLevel.getConfirmType()!= -1){
							// isFinishStep is true when this route level's id appears in the
							// hierarchy's finish steps.
							lst.add(new JSLevelConfirmInfo(activityId,routeId,routeHierarchy.getLevels().get(i).getLevelTitle(),routeLevel.getConfirmType(),finishSteps.contains(routeLevel.getRouteLevelId()),isBranch));
						}
					}
				}
			}

			if(lst.size()>=1){
				return lst;
			}

			JSLevelConfirmInfo confirmInfo = new JSLevelConfirmInfo();
			confirmInfo.setHeadInfo(JSLevelConfirmInfo.NO_LEVEL);
			confirmInfo.setActivityId(activityId);
			confirmInfo.setRouteId(routeId);
			lst.add(confirmInfo);
			return lst;
    	} catch (SanctionException e) {
    		e.setObjectType("route");
			e.setOperationType(3);

			throw new RuntimeException(e.getMsgToView());
		}
    }

    /**
     * Searches depth-first through branch destinations and returns the first map found. Example:
     * route 10 has no entry and branches to 20 and 30; 20 has no entry and no branches; 30 has an
     * entry, so the map for 30 is returned. It returns null when nothing is found.
     */
    private Map<Long,SanctionRouteLevel> getSanctionRouteLevelList(SanctionRouteHierarchy routeHierarchy,final long routeId){
		if(routeHierarchy.getConfirmInfo() == null){
			return null;
		}else if(routeHierarchy.getConfirmInfo().get(routeId) == null){
			// 分岐の場合は分岐先の経路から承認情報を探す
			List<SanctionRouteBranchDetail> branchDetailList = routeHierarchy.getBranchDetails().get(routeId);
			if(branchDetailList != null){
				for(int i=0;i<branchDetailList.size();i++){
					Map<Long,SanctionRouteLevel> routeLevels = getSanctionRouteLevelList(routeHierarchy,branchDetailList.get(i).getRouteId());
					if(routeLevels != null){
						return routeLevels;
					}
				}
			}
		}else{
			return routeHierarchy.getConfirmInfo().get(routeId);
		}
		return null;
    }

    /**
     * Non-static inner bean for one level row. headInfo defaults to SUCCESS, and the other
     * constants mark the header-only answers. levelName is run through StringFormatter.escapeXml2
     * with 20 only in the full constructor.
     */
    public class JSLevelConfirmInfo{
    	private String levelName      = "";
    	private Boolean isFinishStep  = Boolean.FALSE;
    	private int confirmType       = -1;
    	private Boolean isBranch      = Boolean.FALSE;
    	private long routeId         = 0;
    	private int activityId = 0;

    	public static final int SUCCESS        = 0;
    	public static final int ROUTE_NO_EXIST = 1;
    	public static final int NO_LEVEL       = 2;

    	public int getActivityId() {
    		return activityId;
    	}

    	public void setActivityId(int activityId) {
    		this.activityId = activityId;
    	}

    	private int headInfo           = SUCCESS;

    	public int getHeadInfo() {
			return headInfo;
		}

		public void setHeadInfo(int headInfo) {
			this.headInfo = headInfo;
		}

		public long getRouteId() {
    		return routeId;
    	}

    	public void setRouteId(long routeId) {
    		this.routeId = routeId;
    	}

		public JSLevelConfirmInfo(int activityId,long routeId,String levelName,int confirmType,Boolean isFinishStep,Boolean isBranch){
    		this.activityId = activityId;
    		this.routeId = routeId;
    		StringFormatter formatter = new StringFormatter();
      		this.levelName = formatter.escapeXml2(levelName, 20);
    		this.confirmType = confirmType;
    		this.isFinishStep = isFinishStep;
			this.isBranch = isBranch;
    	}

    	public JSLevelConfirmInfo() {
    	}

		public String getLevelName() {
			return levelName;
		}

		public void setLevelName(String levelName) {
			this.levelName = levelName;
		}

		public Boolean getIsFinishStep() {
			return isFinishStep;
		}

		public void setIsFinishStep(Boolean isFinishStep) {
			this.isFinishStep = isFinishStep;
		}

		public int getConfirmType() {
			return confirmType;
		}

		public void setConfirmType(int confirmType) {
			this.confirmType = confirmType;
		}

		public Boolean getIsBranch() {
			return isBranch;
		}

		public void setIsBranch(Boolean isBranch) {
			this.isBranch = isBranch;
		}

    }

    @SuppressWarnings("unchecked")
	public List<JSSanctionRouteExpandInfo> getExpandInfo(long routeId,int generationId,int groupId) throws Exception{

    	try {
			SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();
			SanctionRouteHierarchy routeHierarchy = new SanctionRouteHierarchy();
			Map<Long,Map<Integer,SanctionOrg>> gOrg = new HashMap<Long,Map<Integer,SanctionOrg>>();
			List<JSSanctionRouteExpandInfo> list = new ArrayList<JSSanctionRouteExpandInfo>();

			manager.getRouteExpandHierarchy(routeId, generationId,routeHierarchy, gOrg);
			Map<Long, Map<Long, SanctionOrg>> expandInfo = manager.getProcessExpandInfoWithOwner( groupId,routeHierarchy, gOrg);

			if(expandInfo == null){
				return null;
			}

			if(expandInfo.size()==0){
				return list;
			}

			Iterator iter = expandInfo.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Map<Long, SanctionOrg> valueMap = (Map) entry.getValue();
				Iterator value = valueMap.entrySet().iterator();
			    while(value.hasNext()) {
			    	 Map.Entry e = (Map.Entry)value.next();
			    	 SanctionOrg org = (SanctionOrg)e.getValue();
			    	 // The org's generation is set here because getNormalOrgInfo and
			    	 // getSepcOrgInfo choose their AccountManager from org.getGenerationId().
			    	 org.setGenerationId(generationId);
			    }
			}

			Map<Integer, AccountList> map = getSuperiors(expandInfo, generationId);
			return makeExpandInfoList(expandInfo, map,list);
		} catch (SanctionException e) {
			e.setObjectType("route");
			e.setOperationType(9);
			throw new RuntimeException(e.getMsgToView());
		}
    }

    /**
     * Gathers the accounts of all non-spec orgs into one list and resolves their superiors in a
     * single call. The result is keyed by group account id. With no such orgs, an empty map is
     * returned.
     */
    private Map<Integer, AccountList> getSuperiors(Map<Long, Map<Long, SanctionOrg>> expandInfo,int generationId)
    												throws SanctionException{
		AccountManager manager = Sanction.getAccountManager(generationId);
		AccountList groupList = manager.createAccountList();
		Map<Integer, AccountList> map =new HashMap<Integer, AccountList>();
		Iterator iter = expandInfo.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Map<Long, SanctionOrg> valueMap = (Map) entry.getValue();
			Iterator value = valueMap.entrySet().iterator();
		    while(value.hasNext()) {
		    	 Map.Entry e = (Map.Entry)value.next();
		    	 SanctionOrg org = (SanctionOrg)e.getValue();
		    	 if(org.getOrgSpec()==false){
		    		 groupList.add(org.getAccount());
		    	 }
		    }
		}
		if(groupList.size()>0){
			map = new AccountGroupSuperior().toAccountList(groupList,generationId);
		}
		return map;
    }

    @SuppressWarnings("unchecked")
	private List<JSSanctionRouteExpandInfo> makeExpandInfoList(Map<Long, Map<Long, SanctionOrg>> expandInfo,
			Map<Integer, AccountList> map,List<JSSanctionRouteExpandInfo> list)throws Exception{

		// Appends one entry per route and level to list. tdId names the target cell, for example
		// route 12 and level 3 give "s12_3".
		Iterator iter = expandInfo.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Long routeId = (Long)entry.getKey();
			Map<Long, SanctionOrg> valueMap = (Map) entry.getValue();
			Iterator value = valueMap.entrySet().iterator();
		    while(value.hasNext()) {
		    	Map.Entry et = (Map.Entry)value.next();
		    	Long levelId = (Long)et.getKey();
		    	SanctionOrg org = (SanctionOrg)et.getValue();
				StringBuffer s = new StringBuffer();

				if(org.getOrgSpec()){
					s = getSepcOrgInfo(org);
				}else{
					s = getNormalOrgInfo(map,org);
				}

				String tdId = "s"+ routeId + "_" + levelId;

				JSSanctionRouteExpandInfo info = new JSSanctionRouteExpandInfo();
				info.setRouteId(routeId);
				info.setLevelId(levelId);
				info.setPrincipalApp(org.isPrincipalApproval());
				info.setHtml(s.toString());
				info.setTdId(tdId);
				list.add(info);
		    }

		}
		return list;
    }

    private StringBuffer getNormalOrgInfo(Map<Integer, AccountList> map,SanctionOrg org)
    												throws SanctionException{
		// Emits the org's escaped name, then one linked div per approver. A non-empty delegate
		// list for the org account is preferred over the superiors from map. An org without an
		// account yields an empty buffer.
		StringBuffer info =new StringBuffer();
		if(org.getAccount()!=null){
			info.append("<div>").append(StringFormatter.escapeXml(org.getAccount().getName())).append("</div>");
		}else{
			return info;
		}
		AccountManager manager = Sanction.getAccountManager(org.getGenerationId());
		AccountList accountList =  manager.createAccountList();
		if(org.getAccountDelegAccountList(org.getAccount().getId()) != null
				&& org.getAccountDelegAccountList(org.getAccount().getId()).size()!=0){
			accountList = org.getAccountDelegAccountList(org.getAccount().getId());
		}else{
			accountList = map.get(org.getAccount().getId());
		}

		for(Account a:accountList.getObjectList()){
			info.append("<div>").append(HibikiVm.getInstance().accountNameLink(a,org.getGenerationId()))
			.append("</div>");
		}
		return info;
    }

    private StringBuffer getSepcOrgInfo(SanctionOrg org)throws Exception{

    	// For each spec account, emits its escaped name followed by its principals. One principal
    	// gives a single link. With more, the first two are links and the rest go into a tooltip
    	// joined by " / ". Five principals A to E give links A and B and the title "C / D / E".
    	int generationId = org.getGenerationId();
		AccountManager manager = Sanction.getAccountManager(generationId);
		StringBuffer info = new StringBuffer();

		// A LinkedHashMap keeps spec accounts in the order of the spec list.
		Map<Account,AccountList> pMap =new LinkedHashMap<Account,AccountList>();

		for(Account orgAccount : org.getSpecAccountList().getObjectList()){
			AccountList p = org.getAccountPrincipalAndProxy(orgAccount.getId(), true, false).getPrincipals();
			pMap.put(orgAccount, p);
		}

		for(Map.Entry<Account, AccountList> pEntry : pMap.entrySet()){
			info.append("<div>")
			.append(StringFormatter.escapeXml(pEntry.getKey().getName()));

			if(pEntry.getValue().size()==1){
				info.append(HibikiVm.getInstance().accountNameLink(manager.getAccountInstance(pEntry.getValue().getId(0)),generationId));
			}else{
				// 先頭2件はリンク表示し、残りはツールチップにまとめる
				int i = 0;
				StringBuffer title = new StringBuffer();
				for(Account a:pEntry.getValue().getObjectList()){
					if(i<2){
						info.append("<span style='display : inline-block;'>");
						info.append(HibikiVm.getInstance().accountNameLink(a, generationId));
						info.append("</span>");
					}else if(i < pEntry.getValue().size()-1){
						title.append(a.getName()+ " / ");
					}else{
						title.append(a.getName());
					}
					i++;
				}
				// Exactly two principals, or none, leave the title empty, so no "..." tooltip is
				// added.
				if(title.length()!=0){

					info.append("<span style='display:inline-block;'>");
					info.append("<img class='ImgIcoUser' align='absmiddle' src='images/png/ico_fc_user.png' title='一般ユーザ'>");
					info.append("<a title='" + StringFormatter.escapeXml(title.toString()) + "' href='#'>...</a></span>");
				}

			}
			info.append("</div>");
		}

		return info;
    }

	@SuppressWarnings("unused")
	public static class JSSanctionRouteExpandInfo{
		private long routeId;

		private long levelId;

		private String html;

		private String tdId;

		private boolean isPrincipalApp;

		public void setRouteId(long routeId) {
			this.routeId = routeId;
		}

		public long getRouteId() {
			return this.routeId;
		}

		public void setLevelId(long levelId) {
			this.levelId = levelId;
		}

		public long getLevelId() {
			return this.levelId;
		}

		public void setTdId(String tdId) {
			this.tdId = tdId;
		}

		public String getTdId() {
			return this.tdId;
		}

		public void setHtml(String html) {
			this.html = html;
		}

		public String getHtml() {
			return this.html;
		}

		public void setPrincipalApp(boolean isPrincipalApp) {
			this.isPrincipalApp = isPrincipalApp;
		}

		public boolean isPrincipalApp() {
			return this.isPrincipalApp;
		}


	}

	/**
	 * Carries a hierarchy both ways. maxUpdDatesFromView, maxUpdDateStringFromView and
	 * maxUpdAccount have no public setters; they are derived only by setMaxUpdDateAndAccountId.
	 */
	public static class JSSanctionHierarchy {

		private List<JSLevel> levels;
		private List<JSOrg> orgs;
		private int generationId;

		private int loadType;

		private String[] maxUpdDatesFromView;
		private String maxUpdDateStringFromView;
		private JSAccount maxUpdAccount;

		// 階層の更新日と更新者IDを「,」つなぎの文字列で格納する
		private String[] maxUpdDateAndAccountId;

		public List<JSLevel> getLevels() {
			return levels;
		}

		public void setLevels(List<JSLevel> levels) {
			this.levels = levels;
		}

		public List<JSOrg> getOrgs() {
			return orgs;
		}

		public void setOrgs(List<JSOrg> orgs) {
			this.orgs = orgs;
		}

		public int getGenerationId() {
			return generationId;
		}

		public void setGenerationId(int generationId) {
			this.generationId = generationId;
		}

		public int getLoadType() {
			return loadType;
		}

		public void setLoadType(int loadType) {
			this.loadType = loadType;
		}

		public String[] getMaxUpdDatesFromView() {
			return maxUpdDatesFromView;
		}

		public String getMaxUpdDateStringFromView() {
			return maxUpdDateStringFromView;
		}

		public String[] getMaxUpdDateAndAccountId() {
			return maxUpdDateAndAccountId;
		}

		/**
		 * Each element is "date,accountId". maxUpdDatesFromView gets each date part in the same
		 * order. The latest element is found by plain string comparison, which matches time order
		 * only when the date text sorts as the time does. It is then formatted in the request time
		 * zone, and its account is loaded into maxUpdAccount.
		 */
		public void setMaxUpdDateAndAccountId(String[] maxUpdDateAndAccountId) {

			this.maxUpdDateAndAccountId = maxUpdDateAndAccountId;

			if (maxUpdDateAndAccountId == null
					|| maxUpdDateAndAccountId.length <= 0) {
				return;
			}

			String max = maxUpdDateAndAccountId[0];
			maxUpdDatesFromView = new String[maxUpdDateAndAccountId.length];
			int i = 0;
			// 最新更新日を取得して
			for (String s : maxUpdDateAndAccountId) {
				String[] temp = s.split(",");
				maxUpdDatesFromView[i] = temp[0];
				i++;

				if (s.compareTo(max) > 0) {
					max = s;
				}
			}

			// A blank latest element, such as [""], stops here after the date array has been
			// filled.
			if (StringUtil.getUtf8Length(max) <= 0)
				return;
			// 最新更新の更新日及び、更新者によって、最後更新の日付と更新者を取得する

			String[] s = max.split(",");

			// Needs a DWR WebContext for the request. The request time zone and the date pattern
			// from the "BRD_Sanction" messages are read below.
			WebContext wContext = WebContextFactory.get();
			SessionValidator.getAccount(wContext.getHttpServletRequest());
			final HibikiMessageTool text = new HibikiMessageTool();
	        final String formatString = text.get("SanctionHierarchy.format.date.MaxUpdate", "BRD_Sanction");
	        DateFormat DATE_TIME_FORMAT = new SimpleDateFormat (formatString);

			Date maxDate = DateUtil.parseDateString(s[0]);
			DATE_TIME_FORMAT.setTimeZone(SessionValidator.getRequestTimeZone());

			maxUpdDateStringFromView = DATE_TIME_FORMAT.format(maxDate);

			// The account id part is converted with LongSet.convertToLong and narrowed to int.
			int maxUpdAccountId = (int)(LongSet.convertToLong(s[1])
					.longValue());

			try {
				// A failed account lookup is rethrown as SanctionException -4's view message.
				setMaxUpdAccount(new JSAccount(Sanction.getAccountManager(generationId).getAccountInstance(maxUpdAccountId)));
			} catch (Exception e) {
				log.error("get insuite account error!", e);

				final SanctionException se = new SanctionException(-4, e);
				throw new RuntimeException(se.getMsgToView());
			}
		}

		public JSAccount getMaxUpdAccount() {
			return maxUpdAccount;
		}

		public void setMaxUpdAccount(JSAccount maxUpdAccount) {
			this.maxUpdAccount = maxUpdAccount;
		}

	}

	/**
	 * One approval level as the client sees it. specAccounts starts empty, so the add methods and
	 * getSpecAccountsString work without a setter call.
	 */
	public static class JSLevel {
		private long id;
		private int sort; // 表示用＆ソート用の番号
		private String name; // 役職名
		private int type; // 承認種別
		private List<JSAccount> specAccounts = new ArrayList<JSAccount>();
		private int updateFlg;

		public JSLevel() {

		}

		public JSLevel(int id, int sort, String name) {
			this.id = id;
			this.sort = sort;
			this.name = name;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public int getSort() {
			return sort;
		}

		public void setSort(int sort) {
			this.sort = sort;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public List<JSAccount> getSpecAccounts() {
			return specAccounts;
		}

		public void setSpecAccounts(List<JSAccount> specAccountList) {
			this.specAccounts = specAccountList;
		}

		public void addSpecAccount(final JSAccount jsAccount) {
			specAccounts.add(jsAccount);
		}

		public void addSpecAccount(JSONObject jsonAccount) {
			specAccounts.add(new JSAccount(jsonAccount));
		}

		public int getUpdateFlg() {
			return updateFlg;
		}

		public void setUpdateFlg(int updateFlg) {
			this.updateFlg = updateFlg;
		}

		/**
		 * Joins spec account ids with commas and no spaces. For example, ids 5, 9, 12 give
		 * "5,9,12", and an empty list gives "".
		 */
		public String getSpecAccountsString() {
			StringBuilder result = new StringBuilder();

			for (int i = 0; i < specAccounts.size(); i++) {
				if (i != 0) {
					result.append(",");
				}

				result.append(specAccounts.get(i).getId());
			}

			return result.toString();
		}

	}

	/**
	 * 申請経路階層の中組織
	 *
	 */
	public static class JSOrg implements Comparable<JSOrg> {
		private int id;
		private JSAccount account;
		private String name;
		private long level_id;
		private int parent;
		private int generationId;
		private List<Integer> children = new ArrayList<Integer>();
		private int updateFlg;

		public JSOrg() {

		}

		public JSOrg(int id, String name, long levelId, int parent) {
			this.id = id;
			this.name = name;

			this.level_id = levelId;
			this.parent = parent;
		}

		public JSOrg(int id, String name, long levelId, int parent,
				List<Integer> children) {
			this.id = id;
			this.name = name;

			this.level_id = levelId;
			this.parent = parent;
			this.children = children;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public JSAccount getAccount() {
			return account;
		}

		public void setAccount(final JSAccount account) {
			this.account = account;
			setId(this.account.getId());
			setName(this.account.getName());
		}

		public void setAccount(final Account account) {
			this.account = new JSAccount(account);
			setId(this.account.getId());
			setName(this.account.getName());
		}

		public void setAccount(final JSONObject jsonAccount) {
			this.account = new JSAccount(jsonAccount);
			setId(this.account.getId());
			setName(this.account.getName());
		}

		public void setAccount(int id, String name, int type, int status) {
			this.account = new JSAccount(id, name, type, status);
			setId(this.account.getId());
			setName(this.account.getName());
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public long getLevel_id() {
			return level_id;
		}

		public void setLevel_id(long levelId) {
			this.level_id = levelId;
		}

		public int getParent() {
			return parent;
		}

		public void setParent(int parent) {
			this.parent = parent;
		}

		public List<Integer> getChildren() {
			return children;
		}

		public void setChildren(List<Integer> children) {
			this.children = children;
		}

		public int getGenerationId() {
			return generationId;
		}

		public void setGenerationId(int generationId) {
			this.generationId = generationId;
		}

		public int getUpdateFlg() {
			return this.updateFlg;
		}

		public void setUpdateFlg(int updateFlg) {
			this.updateFlg = updateFlg;
		}

		@Override
		public String toString() {
			return this.name + "_" + this.id + "_" + this.level_id + "_"
					+ this.parent;
		}

		/**
		 * Loads both accounts, each from its own org's generation, on every comparison. Two
		 * unresolved accounts compare equal, and an unresolved one sorts before a resolved one.
		 * Otherwise Account.compareTo decides.
		 */
		@Override
		public int compareTo(final JSOrg o) {

			Account a1 = null;
			Account a2 = null;

			try {
				a1 = Sanction.getAccountManager(this.getGenerationId())
						.getAccountInstance(this.getId());
			} catch (Exception e) {
				log.error("Failed to get account, id:" + this.getId());
			}

			try {
				a2 = Sanction.getAccountManager(o.getGenerationId())
						.getAccountInstance(o.getId());
			} catch (Exception e) {
				log.error("Failed to get account, id:" + o.getId());
			}
			if (a1 == null && a2 == null) {
				return 0;
			}else if(a1 == null){
				return -1;
			}else if(a2 == null){
				return 1;
			}else{
				return a1.compareTo(a2);
			}
		}

	}

	/**
	 * Returns the constant "true" and touches no state.
	 */
	public String test() {
		return "true";
	}

	/**
	 * Each delegation call builds a new DelegationRemote for the generation. SanctionException is
	 * tagged and rethrown like the hierarchy calls.
	 */
	public DelegationRemote.JSDelegation getDelegation(final int gid, final int generationId) {
	    try {
            return new DelegationRemote(generationId).getBasicInfo(gid, generationId);
        } catch (SanctionException e) {
            log.error("Failed to get delegation basic info.", e);
            e.setObjectType("delegbasicinfo");
            e.setOperationType(3);
            throw new RuntimeException(e.getMsgToView());
        }
	}

    public Map<String, Object> getDelegationDetail(final int gid, final int generationId, final int levelId, final boolean isEditMode) {
        try {
            return new DelegationRemote(generationId).getDetail(gid, generationId, levelId, isEditMode);
        } catch (SanctionException e) {
            log.error("Failed to get delegation info.", e);
            e.setObjectType("delegation");
            e.setOperationType(3);
            throw new RuntimeException(e.getMsgToView());
        }
    }

    /**
     * Returns DelegationRemote.save's result code unchanged; failures are tagged with operation
     * type 5.
     */
    public int saveDelegation(final int gid, final int generationId, final long levelId, final String maxUpdateDate,
            final String delegationJson, final String delegationDetailJson) {
        try {
            return new DelegationRemote(generationId).save(gid, generationId, levelId, maxUpdateDate, delegationJson, delegationDetailJson);
        } catch (SanctionException e) {
            log.error("Failed to save delegation to database.", e);
            e.setObjectType("delegation");
            e.setOperationType(5);
            throw new RuntimeException(e.getMsgToView());
        }
    }

    public String getAccountPickerHtml(final int generationId, final String pickerName) {
        return new DelegationRemote(generationId).getAccountPicker(pickerName, 1);
    }

    /**
     * The order is fixed: picker, the from/to date selectors, and then calendar scripts for the
     * priex+"_from" and priex+"_to" fields. Both scripts use the session locale's language.
     */
    public List<String> getAccountPicerAndPeriodHtml(final int generationId, final String pickerName, final String priex) {
        List<String> html = new ArrayList<String>();
        final DelegationRemote delegRemote = new DelegationRemote(generationId);
        html.add(delegRemote.getAccountPicker(pickerName, 1));
        html.add(delegRemote.renderYMD(priex, new DateSelector(), new DateSelector()));
        html.add(delegRemote.getCalendarJsScript(priex + "_from", SessionValidator.getRequestSession().getLocale().getLanguage()));
        html.add(delegRemote.getCalendarJsScript(priex + "_to", SessionValidator.getRequestSession().getLocale().getLanguage()));
        return html;
    }

    public String getMailAccountPickerHtml(final int generationId, final String pickerName, final int[] account) {
        return new DelegationRemote(generationId).getMailAccountPicker(pickerName, account);
    }

    /**
     * Failures are tagged with object type "delegation" and operation type 11.
     */
    public int sendDelegationMail(final int generationId, final int defaultGroutId, final int[] principals, final int[] recipients, final int sender,
            final String mailMessage) {
        try {
            return new DelegationRemote(generationId).sendMail(generationId, defaultGroutId, principals, recipients, sender, mailMessage);
        } catch (SanctionException e) {
            log.error("Failed to send mail.", e);
            e.setObjectType("delegation");
            e.setOperationType(11);
            throw new RuntimeException(e.getMsgToView());
        }
    }

    public DelegationRemote.JSDelegationDetail getDelegationPatternName(final int gid, final int generationId, final int levelId, final long[] routeId) {
        try {
            return new DelegationRemote(generationId).getPatternName(gid, generationId, levelId, routeId);
        } catch (SanctionException e) {
            log.error("Failed to get delegation sanction route.", e);
            e.setObjectType("route");
            e.setOperationType(3);
            throw new RuntimeException(e.getMsgToView());
        }
    }

    /**
     * Returns the top pattern ids from DelegationRemote.getTopPatterns; errors are tagged as a
     * "route" read.
     */
    public List<Long> getDelegationTopPatterns(final int gid, final int generationId, final int levelId, final String categoryString ) {
        try {
            return new DelegationRemote(generationId).getTopPatterns(gid, generationId, levelId, categoryString);
        } catch (SanctionException e) {
            log.error("Failed to get delegation sanction route.", e);
            e.setObjectType("route");
            e.setOperationType(3);
            throw new RuntimeException(e.getMsgToView());
        }
    }
}
