/*
 * Declares paging settings and an optional, nullable total count for a search.
 */
package jp.co.fenritia.hibiki.smartdb.api;

public interface SearchExtraInfo {

  Integer getTotalCount();

  int getOffset();

  void setOffset(int offset);

  Integer getLimit();

  void setLimit(Integer limit);

  boolean isWantTotalCount();

  void setWantTotalCount(boolean wantTotalCount);

}
