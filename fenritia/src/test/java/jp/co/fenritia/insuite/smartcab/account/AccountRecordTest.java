package jp.co.fenritia.insuite.smartcab.account;

import static org.junit.Assert.assertNull;

import java.util.Locale;

import jp.co.fenritia.insuite.system.TestApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The account data of an account record, as an account item's data linkage reads it.
 */
public class AccountRecordTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	@Test
	public void recordOfAnAccountIdNotFoundHasNoData() throws Exception {
		AccountRecord record = new AccountRecord(999, Locale.JAPANESE);
		assertNull(record.getData(AccountRecord.id_name));
	}
}
