package jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd;

import java.util.List;

/**
 * Ids given to an index rebuild command: a list of single ids, or a range whose first and last
 * ids are the two entries.
 */
public class CommandIds {
	private boolean range;
	private List<Long> ids;

	public boolean hasRange() {
		return range;
	}

	public void setRange(boolean range) {
		this.range = range;
	}

	public List<Long> getIds() {
		return ids;
	}

	public void setIds(List<Long> ids) {
		this.ids = ids;
	}
}
