/*
 * Checked exception that collects several failures, each filed under an int id, so one exception
 * can report problems per id.
 */
package jp.co.fenritia.insuite.smartcab;

import java.util.Map;
import java.util.TreeMap;

/**
 * SmartForm関連の例外ハンドリングのためのI/F
 * 
 *
 */
public class SmartFormException extends Exception
{
	private static final long serialVersionUID = 1L;
	/**
	 * The TreeMap keeps entries ordered by id, and adding with a repeated id replaces the earlier
	 * failure.
	 */
	Map<Integer,Throwable> exceptionMap = new TreeMap<Integer,Throwable>();

	public Map<Integer,Throwable> getExceptionMap()
	{
		return exceptionMap;
	}

	public SmartFormException()
	{
		exceptionMap.clear();
	}

	public SmartFormException(String message)
	{
		super(message);
		exceptionMap.clear();
	}

	public SmartFormException(Throwable cause)
	{
		super(cause);
		exceptionMap.clear();
	}

	public SmartFormException(String message,Throwable cause)
	{
		super(message,cause);
		exceptionMap.clear();
	}

	public void add(int id,Throwable ex)
	{
		exceptionMap.put(new Integer(id),ex);
	}

	public int size()
	{
		return exceptionMap.size();
	}

	public Object get(int id)
	{
		// Returns null for an id that was never added.
		return exceptionMap.get(new Integer(id));
	}
}
