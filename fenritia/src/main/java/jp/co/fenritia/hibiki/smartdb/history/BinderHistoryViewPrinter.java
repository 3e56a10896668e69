/*
 * Declares one method that supplies the name of a Velocity template.
 */
package jp.co.fenritia.hibiki.smartdb.history;

public interface BinderHistoryViewPrinter {
    public String getVelocityTemplateName();

}
