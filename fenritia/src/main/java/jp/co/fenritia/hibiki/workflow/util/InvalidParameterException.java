/*
 * Pairs a message key, bundle and arguments, handled by the parent exception, with the name of the
 * offending field. Callers read that name back, and toString puts it before the parent's text.
 */
package jp.co.fenritia.hibiki.workflow.util;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;

/**
 * 指定された情報にエラーがあったことを示す例外です。
 * アプリケーション内で固有のフィールドIDが必要で、
 * かつそれをキーにしてエラーメッセージを管理したい（指定されたフィールドの下等に表示したい）場合に使用します。
 */
public class InvalidParameterException extends ActionErrorException {
	private static final long serialVersionUID = 1L;
	private String parameterName;
	
	public InvalidParameterException(String parameterName, String key, String bundle, Object... values) {
		super(key, bundle, values);
		this.parameterName = parameterName;
	}
	
	public String getParameterName() {
		return parameterName;
	}

	@Override
	public String toString() {
		return parameterName + ": " + super.toString();
	}
}
