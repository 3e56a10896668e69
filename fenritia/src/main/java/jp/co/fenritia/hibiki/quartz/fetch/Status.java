/*
 * Response status values, read from the status element's text.
 */
package jp.co.fenritia.hibiki.quartz.fetch;

public enum Status {
  ok, ng
}
