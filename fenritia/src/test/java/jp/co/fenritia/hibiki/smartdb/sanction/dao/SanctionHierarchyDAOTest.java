/*
 * Inserts two type-1 approval levels straight into TBL_SAC_LEVEL under generation 99. It then asks
 * SanctionHierarchyDAO for the levels of group 2000011 in that generation and expects only the
 * level whose comma-separated GID list holds that exact id.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.dao;

import static org.junit.Assert.assertEquals;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The approval levels of a group: a level of specific groups (type 1) is the group's when the group
 * is one of the level's group ids.
 */
public class SanctionHierarchyDAOTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2526);
		Application.init(null);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	@Test
	public void specificLevelIsFoundByWholeGroupId() throws Exception {
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		String sql = "insert into TBL_SAC_LEVEL (LEVEL_KEY_ID, LEVEL_ID, LEVEL_SORT, LEVEL_TITLE, TYPE, GID, GENERATION_ID,"
				+ " UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE, DEL_FLAG) values (?, ?, 1, ?, 1, ?, 99, 1000000, ?, 1000000, ?, 0)";
		String now = "2026-01-01 00:00:00";
		try {
			// This level's GID begins with the digits of 2000011 but is a longer, different id. A
			// prefix or substring match would wrongly return it, and only a match on whole ids
			// leaves it out.
			q.update(sql, 990001L, 990001L, "other group", "20000111", now, now);
			// Here 2000011 is the second of two ids, so the lookup has to check each entry of the
			// list, not just the first.
			q.update(sql, 990002L, 990002L, "this group", "2000012,2000011", now, now);
			// The same runner that inserted the rows is passed in, so the lookup sees them.
			List<SanctionLevel> levels = SanctionHierarchyDAO.getInstance().getLevelsByGid(q, 2000011, 99);
			assertEquals(1, levels.size());
			assertEquals(990002L, levels.get(0).getLevelId());
		} finally {
			// The cleanup is keyed on both the generation and the two level key ids, so it removes
			// only the rows this test inserted.
			q.update("delete from TBL_SAC_LEVEL where GENERATION_ID = 99 and LEVEL_KEY_ID in (990001, 990002)");
		}
	}
}
