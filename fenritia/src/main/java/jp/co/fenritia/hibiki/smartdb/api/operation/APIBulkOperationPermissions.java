/*
 * Callback interface that answers whether a given block of a document can be edited, receiving
 * another APIBulkOperationPermissions as well.
 */
package jp.co.fenritia.hibiki.smartdb.api.operation;

import jp.co.fenritia.hibiki.smartdb.api.APIBlockDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;

public interface APIBulkOperationPermissions {
    public boolean canEditBlock(
            final APIBlockDefn block, 
            final APIDocument document,
            final APIBulkOperationPermissions p);
}
