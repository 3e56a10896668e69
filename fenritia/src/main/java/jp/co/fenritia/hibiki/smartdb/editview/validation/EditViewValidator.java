/*
 * Base class for validators that check single inputs on the table view settings screen.
 * getInstance builds a subclass from its fully qualified class name through the no-argument
 * constructor.
 */
package jp.co.fenritia.hibiki.smartdb.editview.validation;

import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.editview.EditViewForm;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;

public abstract class EditViewValidator {
    private static Log log = LogFactory.getLog(EditViewValidator.class);

	public static EditViewValidator getInstance(String className){
		EditViewValidator validator = null;

		// Returns null both for an empty name and when loading, instantiating or casting fails. A
		// failure is only logged at info level, so callers must check for null.
		if (!StringUtils.isEmpty(className)) {
			try {
				validator = (EditViewValidator) Class.forName(className).newInstance();
			} catch (Exception e) {
				log.info("validator execute failed!"+e);
			}
		}

		return validator;
	}
	/**
	 * 一覧ビュー設定画面で入力されたidとの属性をチェックし、不正居入力があればエラーメッセージを追加する
	 *
	 * @param actionForm
	 * @param tableView
	 * @param property プロパティの名前と値
	 * @param message
	 * @return true:有効な入力値の場合(エラーなし)。false:エラーメッセージあり。
	 */
	public abstract boolean validate(EditViewForm actionForm,TableViewImpl tableView,  Map.Entry<String, String> property, ActionMessages message);
}
