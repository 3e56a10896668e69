package jp.co.fenritia.insuite.smartcab.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The common-info sorters on records that have no registering account: two such records compare as equal.
 */
public class DataRecordFinderCriteriaImplTest {

    @Test
    public void recordsWithoutRegisteringAccountCompareEqual() {
        DataRecordImpl a = new DataRecordImpl(1L, 1L);
        DataRecordImpl b = new DataRecordImpl(1L, 2L);

        assertEquals(0, DataRecordFinderCriteriaImpl.REG_ACCOUNT_ASC.compare(a, b));
        assertEquals(0, DataRecordFinderCriteriaImpl.REG_ACCOUNT_ASC.compare(b, a));
    }
}
