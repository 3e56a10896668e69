/*
 * Single hook that gets the servlet request and audit record before logging, answering with a
 * boolean.
 */
package jp.co.fenritia.hibiki.smartdb.hookpoints;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.api.audit.AuditBean;

public interface AuditLoggerExtensionPoints {
  public boolean beforeLog(HttpServletRequest request, AuditBean bean);

}
