package jp.co.fenritia.hibiki.smartdb.doclike;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryContext;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryFilter;

/**
 * Like 検索フィルタ。
 */
public class DocLikeFilter implements DocumentQueryFilter, Serializable {

  private static final long serialVersionUID = 1L;

  /** 未Like文書 */
  private boolean notExists;
  /** Like */
  private DocumentLikeBean like;

  /**
   * コンストラクタ。
   * @param like Like
   * @param notExists 未Like文書
   */
  public DocLikeFilter(DocumentLikeBean like, boolean notExists) {
    this.like = like;
    this.notExists = notExists;
  }

  @Override
  public String buildSql(DocumentQueryContext ctx, List<Object> binds) {
    return null;
  }

  /**
   * Like フィルタ節の構築を行う。
   * @param ctx クエリ構築コンテキスト
   * @param binds 動的値の保持先
   * @param hostAlias データレコードテーブルのエイリアス
   * @return Like フィルタ節
   * @see #buildSql(DocumentQueryContext, List)
   */
  public String buildNotExistsConditionClause(DocumentQueryContext ctx, List<Object> binds, String hostAlias) {
    return String.format("not exists (select 'X' from %s where %s)", ctx.getDocLikeSumTable(), buildNotExists(ctx, binds, hostAlias));
  }

  private String buildNotExists(DocumentQueryContext ctx, List<Object> binds, String hostAlias) {
    List<String> wheres = Lists.newArrayList();
    wheres.add("id = ?");
    binds.add(like.getId());
    wheres.add(String.format("%s.record_id = record_id", hostAlias));
    return Joiner.on(" and ").join(wheres);
  }

  /**
   * 未Like文書取得。
   * @return 未Like文書
   */
  public boolean isNotExists() {
    return notExists;
  }

  /**
   * 未Like文書設定。
   * @param notExists 未Like文書
   */
  public void setNotExists(boolean notExists) {
    this.notExists = notExists;
  }

  /**
   * Like取得。
   * @return Like
   */
  public DocumentLikeBean getLike() {
    return like;
  }

  /**
   * Like設定。
   * @param like Like
   */
  public void setLike(DocumentLikeBean like) {
    this.like = like;
  }
}
