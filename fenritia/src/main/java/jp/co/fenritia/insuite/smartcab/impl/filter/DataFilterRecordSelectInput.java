/*
 * Inherits all keyword parsing, XML storage and search behaviour of DataFilterRecordText, adding
 * only a constructor.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import jp.co.fenritia.insuite.smartcab.SmartCabinet;

public class DataFilterRecordSelectInput extends DataFilterRecordText {

	public DataFilterRecordSelectInput(SmartCabinet cabinet) {
		super(cabinet);
	}
}
