/*
 * Feeds CSV text into a wrapped bulk loader: a first line of integer item ids starts the load, and
 * each later line is one record. Callers call beginLoad or beginLoadTest before loading records,
 * or use the header-and-records methods that do both. Each input line is echoed verbatim to the
 * okay or error writer according to whether it loaded. Given a maximum error count, the loader is
 * wrapped in an error-limiting loader whose abort state hasAborted reports.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVReader;

public class CSVLoader extends BulkLoader.AbstractDecorator {

	private boolean			skipFirstLine;
	private PrintWriter		errorOut;
	private PrintWriter		okayOut;
	private Integer			padToColumns;
	private Integer			trimToColumns;

	public CSVLoader(BulkLoader loader) {
		super(loader);
	}
	
	public CSVLoader(BulkLoader loader, int maxErrors) {
		super(new ErrorLimitedBulkLoader(loader, maxErrors));
	}
	
	/**
	 * Can only be true when the maxErrors constructor was used.
	 */
	public boolean hasAborted() {
		return (wrapped instanceof ErrorLimitedBulkLoader) && 
			((ErrorLimitedBulkLoader)wrapped).hasAborted();
	}
	
	public void setErrorWriter(Writer err) {
		// Writers are flushed after loading but never closed here, so the caller keeps ownership.
		errorOut = err instanceof PrintWriter ? (PrintWriter)err : new PrintWriter(err);
	}

	public void setOkayWriter(Writer ok) {
		okayOut = ok instanceof PrintWriter ? (PrintWriter)ok : new PrintWriter(ok);
	}
	
	public void beginLoad(Account updateAccount, String firstLine, int expectedNumberOfRows) throws Exception {
		CSVReader csv = new CSVReader(firstLine);
		String[] data = csv.readLine();
		csv.close();
		// Each header field must be an integer: "12,7" gives {12, 7}, while a non-numeric field
		// makes Integer.parseInt throw before the load begins.
		int[] itemIds = new int[data.length];
		for (int i = 0; i < itemIds.length; ++i) {
			itemIds[i] = Integer.parseInt(data[i]);
		}
		beginLoad(updateAccount, itemIds, expectedNumberOfRows);
	}
	
	public void beginLoadTest(Account updateAccount, String firstLine) throws Exception {
		CSVReader csv = new CSVReader(firstLine);
		String[] data = csv.readLine();
		csv.close();
		int[] itemIds = new int[data.length];
		for (int i = 0; i < itemIds.length; ++i) {
			itemIds[i] = Integer.parseInt(data[i]);
		}
		beginLoadTest(updateAccount, itemIds);
	}
	
	public boolean loadRecordsFromReader(Reader in) throws Exception {
		CSVReader reader = null;
		try {
			reader = new CSVReader(in);
			return loadRecordsFromReader(reader);
		}
		finally {
			if (reader != null) {
				reader.close();
			}
		}
	}
	
	public boolean loadRecordsFromReader(CSVReader reader) throws Exception {
		boolean okay = true;
		
		if (skipFirstLine) {
			// The skipped header line is copied to both outputs
			reader.readLine();
			if (okayOut != null) {
				okayOut.println(reader.getOriginalLine());
			}
			if (errorOut != null) {
				errorOut.println(reader.getOriginalLine());
			}
		}
		
		try {
			BulkLoader loader = getWrrapedLoader();
			// An AbstractSmartCabinetUpdater runs the whole row loop itself, receiving the pad and
			// trim limits and both writers.
			if(loader instanceof AbstractSmartCabinetUpdater) {
				okay = ((AbstractSmartCabinetUpdater)loader).loadRecords(reader, padToColumns, trimToColumns, okayOut, errorOut);
			}
			else {
				String[] line;
				while ((line = reader.readLine()) != null) {
					// With padToColumns 5, a three-field row becomes five entries whose last two
					// are null.
					if (padToColumns != null && line.length < padToColumns) {
						// Missing columns
						String[] l = new String[padToColumns];
						System.arraycopy(line, 0, l, 0, line.length);
						line = l;
					}
					// With trimToColumns 3, a five-field row keeps only its first three fields.
					if (trimToColumns != null && line.length > trimToColumns) {
						String[] l = new String[trimToColumns];
						System.arraycopy(line, 0, l, 0, l.length);
						line = l;
					}
					if (loadRecord(line)) {
						if (okayOut != null) {
							okayOut.println(reader.getOriginalLine());
						}
					}
					else {
						// One rejected row makes the call return false, but later rows are still
						// loaded.
						okay = false;
						if (errorOut != null) {
							errorOut.println(reader.getOriginalLine());
						}
					}
				}
			}
		}
		finally {
			// Flushing in finally keeps lines already echoed even when a row throws.
			if (errorOut != null) {
				errorOut.flush();
			}
			if (okayOut != null) {
				okayOut.flush();
			}
			reader.close();
		}
		return okay;
	}

	public boolean loadHeaderAndRecordsFromReader(Account updateAccount, Reader in) throws Exception {
		LineNumberReader reader = null;
		try {
			reader = new LineNumberReader(in);
			String line = reader.readLine();
			// The header is consumed from the same reader whose remaining lines are then loaded as
			// records; the expected row count is passed as 0.
			beginLoad(updateAccount, line, 0);
			return loadRecordsFromReader(reader);
		}
		finally {
			if (reader != null) {
				reader.close();
			}
		}
	}
	
	public boolean loadRecordsFromMemory(String lines) throws Exception {
		return loadRecordsFromReader(new StringReader(lines));
	}

	public boolean loadHeaderAndRecordsFromMemory(Account updateAccount, String lines) throws Exception {
		return loadHeaderAndRecordsFromReader(updateAccount, new StringReader(lines));
	}

	public void setSkipFirstLine(boolean skipFirstLine) {
		this.skipFirstLine = skipFirstLine;
	}
	
	public void setPadMissingColumns(int expected) {
		padToColumns = expected;
	}
	
	public void setTrimExtraColumns(int expected) {
		trimToColumns = expected;
	}
}
