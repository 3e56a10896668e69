package jp.co.fenritia.insuite.smartcab.impl.filter;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * A login-user filter holds no record conditions, so it has no deleted-info column either.
 */
public class DataFilterLoginUserTest {

	@Test
	public void loginUserFilterHasNoDeletedInfoColumn() {
		assertFalse(new DataFilterLoginUser().containsDeletedInfoColumn());
	}
}
