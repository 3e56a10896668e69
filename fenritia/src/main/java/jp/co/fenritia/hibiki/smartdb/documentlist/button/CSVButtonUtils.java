/*
 * Collects custom CSV output buttons for a binder from factories registered as extension points.
 * Only factories whose class names are listed in the binder's property settings are used. Both
 * public lookups follow the same steps: read the configured class names, load every registered
 * factory, match each configured name to a factory by exact runtime class name, then ask that
 * factory for buttons by binder id, binder key and view id. A button is kept only when its display
 * type is the same object as the requested one.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.button;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.ButtonBar;
import jp.co.fenritia.hibiki.smartdb.api.csv.APICSVOutputButton;
import jp.co.fenritia.hibiki.smartdb.api.csv.APICSVOutputButtonFactory;
import jp.co.fenritia.hibiki.smartdb.api.csv.CSVButtonDisplayType;
import jp.co.fenritia.hibiki.smartdb.lookfeel.propertiespattern.PropertiesPatternChecker;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ドキュメント関連のカスタムボタンを取得するUtilクラス.
 *
 */
public class CSVButtonUtils {

    private static Log log = LogFactory.getLog(CSVButtonUtils.class);

    /**
     * CSVボタンのリストを取得.
     * @param binder: バインダ
     * @param viewId: ビューID
     * @param bar: ボタンバー
     * @param type: Documentかリストかの区別
     * @return CSVボタンのリスト
     */
	public static List<APICSVOutputButton> findCustomButtons(Binder binder,
			int viewId, ButtonBar bar, CSVButtonDisplayType type) {
		// The configured class-name order drives the loop below, so it also sets the order of the
		// returned buttons. With no configuration the method returns null rather than an empty
		// list.
		List<String> confFactoryList = PropertiesPatternChecker
				.getInstance().getCustomCsvButtonFactoryList(binder.getId());
		if (confFactoryList == null || confFactoryList.isEmpty()) {
			return null;
		}
		List<APICSVOutputButtonFactory> factoryList = getExtensionPointFactoryList();
		if (factoryList == null || factoryList.isEmpty()) {
			return null;
		}
		// From here on the result is non-null. If no factory or button matches, callers get an
		// empty list, which is distinct from the null returned above.
		List<APICSVOutputButton> list = new ArrayList<APICSVOutputButton>();
		for (String classPath : confFactoryList) {
			APICSVOutputButtonFactory fac = filterFactory(factoryList,
					classPath);
			if (fac == null) {
				log.warn("Not found ExtensionPoint factory in setting file:"
						+ classPath);
				continue;
			}
			// A factory configured for the binder can still be switched off per button bar by its
			// class name. Its buttons are then left out entirely.
			if (!bar.isCustomButtonFactoryEnable(fac.getClass().getName())) {
				continue;
			}
			List<APICSVOutputButton> l = fac.getCSVOutputButtonList(
					binder.getId(), binder.getKey(), viewId);
			if (l != null && !l.isEmpty()) {
				for (APICSVOutputButton b : l) {
					// Type is compared with ==, and buttons with a null or empty id are dropped.
					if (b.getType() == type
							&& StringUtils.isNotEmpty(b.getId())) {
						list.add(b);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Returns the first factory whose runtime class name equals classPath exactly, or null.
	 * StringUtils.equals makes a null classPath match nothing.
	 */
	private static APICSVOutputButtonFactory filterFactory(
			List<APICSVOutputButtonFactory> listFactory, String classPath) {
		for (APICSVOutputButtonFactory fac : listFactory) {
			if (StringUtils.equals(fac.getClass().getName(), classPath)) {
				return fac;
			}
		}
		return null;
	}

	private static List<APICSVOutputButtonFactory> getExtensionPointFactoryList() {
		List<APICSVOutputButtonFactory> result = new ArrayList<APICSVOutputButtonFactory>();
		// A fresh tool is built and initialised on every call, so each lookup sees the extension
		// points registered at that moment. The instances are copied into a new list, which is
		// empty rather than null when none are registered.
		ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);

        if (tool.getInstances(APICSVOutputButtonFactory.class) != null) {
            for (APICSVOutputButtonFactory fac : tool.getInstances(APICSVOutputButtonFactory.class)) {
                result.add(fac);
            }
        }
        return result;
	}

	public static APICSVOutputButton findCustomButton(Binder binder,
			int viewId, String customCSVButtonId, CSVButtonDisplayType type) {
		List<String> confFactoryList = PropertiesPatternChecker
				.getInstance().getCustomCsvButtonFactoryList(binder.getId());
		if (confFactoryList == null || confFactoryList.isEmpty()) {
			return null;
		}
		List<APICSVOutputButtonFactory> factoryList = getExtensionPointFactoryList();
		if (factoryList == null || factoryList.isEmpty()) {
			return null;
		}
		// Unlike findCustomButtons, no button-bar enable check is made here. The result is the
		// first button, across configured factories in order, with the requested type and an id
		// equal to customCSVButtonId, or null if none matches.
		for (String classPath : confFactoryList) {
			APICSVOutputButtonFactory fac = filterFactory(factoryList,
					classPath);
			if (fac == null) {
				log.warn("Not found ExtensionPoint factory in setting file:"
						+ classPath);
				continue;
			}
			List<APICSVOutputButton> l = fac.getCSVOutputButtonList(
					binder.getId(), binder.getKey(), viewId);
			if (l != null && !l.isEmpty()) {
				for (APICSVOutputButton b : l) {
					if (b.getType() == type
							&& StringUtils.equals(b.getId(),customCSVButtonId )) {
						return b;
					}
				}
			}
		}
		return null;
	}

}
