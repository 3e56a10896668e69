/*
 * Joins SmartDocument, APIItemDataMap and DynamicTypedDoc into one document type without adding
 * members.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import jp.co.fenritia.hibiki.api.smartdb.SmartDocument;

public interface APIDocument extends SmartDocument, APIItemDataMap,
        DynamicTypedDoc {
}
