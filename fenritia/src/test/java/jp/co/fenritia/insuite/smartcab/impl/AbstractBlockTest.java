package jp.co.fenritia.insuite.smartcab.impl;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataFilter.DataFilterDefinition;

import org.junit.Test;

/**
 * A block's display and edit checks without a cabinet: the record filters are applied only when
 * both the cabinet and the record are given, for display as for editing.
 */
public class AbstractBlockTest {

	private static Account account() {
		return (Account) Proxy.newProxyInstance(Account.class.getClassLoader(), new Class<?>[] { Account.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getId":
						return 1;
					case "hashCode":
						return 1;
					case "equals":
						return proxy == args[0];
					default:
						return null;
					}
				});
	}

	@Test
	public void blockWithFiltersIsCheckedWithoutACabinet() {
		SimpleLayoutBlock block = new SimpleLayoutBlock(null);
		block.setViewableConditionFilter(new ArrayList<Integer>(Arrays.asList(1)), AbstractBlock.OPERATOR_AND,
				new HashMap<Integer, DataFilterDefinition>());
		block.setEditableConditionFilter(new ArrayList<Integer>(Arrays.asList(1)), AbstractBlock.OPERATOR_AND,
				new HashMap<Integer, DataFilterDefinition>());
		DataRecordImpl record = new DataRecordImpl(1L, 1);

		assertTrue(block.canDisplayIt(account(), null, record));
		assertTrue(block.canEditIt(account(), null, record));
	}
}
