/*
 * Groups per-field InvalidParameterException instances under one overall message.
 * addInvalidParameter appends in call order, and getInvalidParameters returns the internal list
 * itself.
 */
package jp.co.fenritia.hibiki.workflow.util;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;

/**
 * 指定された情報にエラーがあったことを示す例外クラスです。
 */
public class InvalidParametersException extends ActionErrorException {
	private static final long serialVersionUID = 1L;
	private List<InvalidParameterException> errors = new ArrayList<InvalidParameterException>();
	
	public InvalidParametersException(String key, String bundle) {
		super(key, bundle);
	}
	
	public void addInvalidParameter(InvalidParameterException e) {
		errors.add(e);
	}

	public List<InvalidParameterException> getInvalidParameters() {
		return errors;
	}
}
