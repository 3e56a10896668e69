/*
 * Checked exception for smart cabinet operations that carries an int error code alongside the
 * usual message and cause.
 */
package jp.co.fenritia.insuite.smartcab;

/**
 * SmartCabinetで発生する各種Exception処理について管理するクラス
 *
 */
public class SmartCabinetException extends Exception
{
	private static final long serialVersionUID = 3813380468319823899L;
	public static final int ERR_RUNTIME = 97;
	public static final int ERR_NULL_POINTER = 98;
	public static final int ERR_UNKNOWN = 99;

	/**
	 * Stays 0 unless a constructor sets it. Only the no-argument constructor defaults the code to
	 * 99, so exceptions built from a message or cause alone report 0.
	 */
	private int errCode = 0;

	private void setErrorCode(int errorCode) { errCode = errorCode; }
	public int getErrorCode() { return errCode; }
	/**
	 * The literal 99 equals ERR_UNKNOWN.
	 */
	public SmartCabinetException() { setErrorCode(99); }
	public SmartCabinetException(int errCode) { setErrorCode(errCode); }

	public SmartCabinetException(String message) { super(message); }
	public SmartCabinetException(String message,int errCode) { super(message); setErrorCode(errCode); }

	public SmartCabinetException(Throwable cause) { super(cause); }
	public SmartCabinetException(Throwable cause,int errCode) { super(cause); setErrorCode(errCode); }
	public SmartCabinetException(String message,Throwable cause) { super(message,cause); }
	public SmartCabinetException(String message,Throwable cause,int errCode) { super(message,cause); setErrorCode(errCode); }
}
