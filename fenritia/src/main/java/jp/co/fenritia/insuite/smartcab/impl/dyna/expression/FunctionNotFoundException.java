/*
 * Unchecked exception whose message embeds the name, e.g. "SUM" gives "function SUM is not found".
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna.expression;

/**
 * 計算式が関数クラスに存在しない関数を呼び出している場合にスローされる例外です。
 */
public class FunctionNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FunctionNotFoundException(String functionName) {
		super("function " + functionName + " is not found");
	}
}
