/*
 * An InvalidParameterException for the named field that uses the key error.mustInput in the Wf
 * bundle.
 */
package jp.co.fenritia.hibiki.workflow.util;

/**
 * 必須情報が指定されていなかったことを示す例外です。
 * アプリケーション内で固有のフィールドIDが必要で、
 * かつそれをキーにしてエラーメッセージを管理したい（指定されたフィールドの下等に表示したい）場合に使用します。
 */
public class MissingParameterException extends InvalidParameterException {
	private static final long serialVersionUID = 1L;

	public MissingParameterException(String parameterName) {
		super(parameterName, "error.mustInput", "Wf");
	}
}
