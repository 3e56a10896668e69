/*
 * Five role constants used by the smart-db part of the API.
 */
package jp.co.fenritia.hibiki.api.smartdb;

public enum SmartdbRole {
    BINDER_ADMIN,
    FORM_DESIGNER,
    DOC_MANAGER,
    DOC_REG_ACCOUNT,
    BINDER_READER
}
