/*
 * Gathers operation buttons from every registered OperationButtonFactory or
 * LayoutBlockOperationButtonFactory into one list sorted by getOrder. It also finds a single
 * button by id, finds the default button, and turns a button list into the client JSON menu. Each
 * lookup builds and initializes its own ExtensionPointTool, so no factory state is cached between
 * calls. getDefaultOperationButton chains two lookups: getOperationButtonsForSetting finds the
 * flagged id, then findOperationButton resolves it for the given record and account.
 */
package jp.co.fenritia.hibiki.smartdb.button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.button.layoutblock.LayoutBlockOperationButtonFactory;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * OperationButton に関するユーティリティクラス
 *
 */
public class OperationButtonUtil {

    /**
     * 表示可能な処理ボタンの一覧を取得する。
     * @param binder 業務データ格納バインダ
     * @param record 選択されたレコードのデータ
     * @param isPopup 一覧がポップアップで表示されている場合は true
     * @param account ユーザー
     * @return 実行可能なボタンの一覧
     */
    @SuppressWarnings("unchecked")
	public static List<OperationButton> getOperationButtons(
            Binder binder,
            DataRecord record,
            Boolean isPopup,
            Boolean isPortlet,
            Account account) {

        // A new tool is built and initialized on every call. Registered factories are therefore
        // looked up fresh each time.
        ExtensionPointTool tool = new ExtensionPointTool();	//インスタンスを再生成
        tool.init(null);

    	// If the tool reports no factory instances, this returns null, not an empty list. Callers
    	// such as getOperationButton have to allow for that.
    	if (tool.getInstances(OperationButtonFactory.class) != null) {

	        List<OperationButton> buttonList = new ArrayList<OperationButton>();

	        //	OperationButtonFactory のすべての実装クラスから OperationButton を収集して返却する。
	        for (OperationButtonFactory buttonFactory : tool.getInstances(OperationButtonFactory.class)) {
	            // A factory may return null when it has nothing to show. Such results are skipped
	            // rather than added.
	            List<OperationButton> list = buttonFactory.getOperationButtonList(binder, record, isPopup, isPortlet, account);
	            if (list != null) {
	                buttonList.addAll(list);
	            }
	        }

	        // Collections.sort is stable, so buttons with equal order values keep the order in
	        // which the factories were iterated.
	        sortOrder(buttonList);

	        return buttonList;
        }
    	
    	return null;
    }

    public static void sortOrder(List<OperationButton> buttonList) {

        // 並び替え
        Collections.sort(buttonList, comparator());
    }

    private static Comparator<OperationButton> comparator() {
        return new Comparator<OperationButton>() {
            public int compare(OperationButton o1, OperationButton o2) {

                CompareToBuilder b = new CompareToBuilder();

                // Sorts ascending by getOrder alone. For example, the layout-block buttons with
                // orders 1, 98 and 99 come out as edit, copy, delete.
                b.append(o1.getOrder(), o2.getOrder());

                return b.toComparison();
            }
        };
    }

    @SuppressWarnings("unchecked")
	public static List<OperationButton> getOperationButtonsForSetting(Binder binder) {

        // Cabinet-type binders get null at once, before any factory is consulted.
        if (binder.getType() == Binder.TYPE_CABINET) {
            return null;
        }
        ExtensionPointTool tool = new ExtensionPointTool();	//インスタンスを再生成
        tool.init(null);

    	if (tool.getInstances(OperationButtonFactory.class) != null) {

	        List<OperationButton> buttonList = new ArrayList<OperationButton>();

	        //	OperationButtonFactory のすべての実装クラスから OperationButton を収集して返却する。
	        for (OperationButtonFactory buttonFactory : tool.getInstances(OperationButtonFactory.class)) {
	            List<OperationButton> list = buttonFactory.getOperationButtonsForSetting(binder);
	            if (list != null) {
	                buttonList.addAll(list);
	            }
	        }

	        sortOrder(buttonList);

	        return buttonList;
    	}

    	return null;
    }

    public static OperationButton getOperationButton(
            final String buttonId,
            Binder binder,
            DataRecord record,
            Account account) {

        // Both flags are passed as null here, so factories see neither popup nor portlet set.
        // CollectionUtils.find returns the first button in sorted order whose id equals buttonId,
        // and null when nothing matches or the list is null.
        return (OperationButton)CollectionUtils.find(getOperationButtons(binder, record, null, null, account), new Predicate () {
            public boolean evaluate(Object obj) {

                OperationButton button = (OperationButton)obj;

                return StringUtils.equals(button.getId(), buttonId);
            }
        });
    }

    @SuppressWarnings("unchecked")
	public static OperationButton findOperationButton(
            String buttonId,
            Binder binder,
            DataRecord record,
            Account account) {

        ExtensionPointTool tool = new ExtensionPointTool();	//インスタンスを再生成
        tool.init(null);

    	// Unlike getOperationButton, this builds no combined list. It asks each factory by id and
    	// returns the first non-null answer in factory iteration order.
    	if (tool.getInstances(OperationButtonFactory.class) != null) {

	        //	OperationButtonFactory のすべての実装クラスから ButtonId に対応する OperationButton を取得する
	        for (OperationButtonFactory buttonFactory : tool.getInstances(OperationButtonFactory.class)) {
	            OperationButton button = buttonFactory.getOperationButton(buttonId, binder, record, account);

	            if (button != null) {
	                return button;
	            }
	        }
    	}

        return null;
    }

    public static JSONArray generateJSONArray(List<OperationButton> listBtns, long ctxId){
        JSONArray menuArray = new JSONArray();

        // The request may be null, for example outside a request context. In that case ImageUtil
        // receives a null User-Agent instead of a header value.
        HttpServletRequest request = SessionValidator.getRequestContext();

        for(OperationButton btn : listBtns){
            JSONObject json = new JSONObject();

            // Every entry carries the same ctxId passed in. The client can then tell which context
            // the menu belongs to.
            json.put("ctxId", ctxId);
            json.put("title", btn.getLabel());
            json.put("url", btn.getUrl());
            // getImg supplies a key that ImageUtil turns into an image URL, which may depend on
            // the User-Agent.
            json.put("img", ImageUtil.imageURL(btn.getImg(), (request != null) ? request.getHeader("User-Agent") : null));
            json.put("popup", btn.isPopup());
            json.put("portlet", btn.isPortlet());
            json.put("width", btn.getWidth());
            json.put("height", btn.getHeight());
            json.put("frame", btn.isFrame());
            menuArray.put(json);
        }

        return menuArray;
    }

    /**
     * 自床ボタンを取得
     * @param binder
     * @param record
     * @param account
     * @return OperationButton
     */
    public static OperationButton getDefaultOperationButton(Binder binder, DataRecord record, Account account) {

        OperationButton defaultBtn = null;
        // A null setting list, which cabinet binders or missing factories produce, ends the search
        // with null.
        List<OperationButton> settingButtons = getOperationButtonsForSetting(binder);
        if (settingButtons == null) {
            return defaultBtn;
        }
        for (OperationButton button : settingButtons) {
            if (button.isDefault()) {
                // Only the id is taken from the setting button. The button returned is fetched
                // again with the record and account, and may be null if no factory returns it.
                return findOperationButton(button.getId(), binder, record, account);
            }
        }

        return defaultBtn;
    }
    
    /**
     * レイアウトブロックの編集画面に表示する操作ボタンのリストを取得
     * @param binder
     * @param block
     */
    public static List<OperationButton> getLayoutBlockOperationButtons(Binder binder, FormBlock block) {
    	// Uses the shared ExtensionPoints registry instead of a fresh ExtensionPointTool. The list
    	// returned is never null, only possibly empty.
    	ExtensionPoints extensionPoints = ExtensionPoints.getExtensionPoints();
    	List<OperationButton> buttonList = new ArrayList<OperationButton>();

    	for (LayoutBlockOperationButtonFactory factory : extensionPoints.getInstances(
    			LayoutBlockOperationButtonFactory.class, null) ) {
    		List<OperationButton> buttonsPerFactory = factory.getOperationButtonList(binder, block);
    		if (buttonsPerFactory != null) {
    			buttonList.addAll(buttonsPerFactory);
    		}
    	}

    	sortOrder(buttonList);

    	return buttonList;
    }
}
