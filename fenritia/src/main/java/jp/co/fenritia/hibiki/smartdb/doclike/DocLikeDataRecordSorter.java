/*
 * Orders data records by how many likes each has under one like definition of a binder. compare
 * builds its comparator on first use over an unbounded record range, then reuses it.
 * createRestrictedComparator loads a map from record id to like count, limited to a finder
 * result's record-id range when one is given. It returns null if the query fails. The order flag
 * is read on every comparison, but the count map is not reloaded after setLike.
 */
package jp.co.fenritia.hibiki.smartdb.doclike;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.Map;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Like件数ソータ。
 */
public class DocLikeDataRecordSorter implements DataRecordSorter {

  private static Log log = LogFactory.getLog(DocLikeDataRecordSorter.class);

  /**
   * Cached comparator, built by the first compare call.
   */
  private Comparator<DataRecord> workerComp;
  private DocumentLikeBean like;
  private boolean order;
  private Binder binder;

  /**
   * コンストラクタ。
   * @param like DocumentLikeBean
   * @param order 昇順・降順
   * @param binder Binder
   */
  public DocLikeDataRecordSorter(DocumentLikeBean like, boolean order, Binder binder) {
    this.like = like;
    this.order = order;
    this.binder = binder;
  }

  @Override
  public int compare(DataRecord o1, DataRecord o2) {
    if (workerComp == null) {
      this.workerComp = this.createRestrictedComparator(null, null);
      if (this.workerComp == null) {
        // If the count map could not be loaded, all records compare as equal.
        this.workerComp = (a, b) -> 0;
      }
    }
    return this.workerComp.compare(o1, o2);
  }

  @Override
  public Comparator<DataRecord> createRestrictedComparator(DatabaseSession db, FormItemFinderResult needOnly) {
    // With no finder result both bounds are null.
    Long fromRecId = needOnly != null ? needOnly.getFirstRecordIdInRange() : null;
    Long toRecId = needOnly != null ? needOnly.getLastRecordIdInRange() : null;
    try {
      final Map<Long, Integer> orderMap = DocumentLikeDAO.getLikeCountMap(binder.getId(), like.getId(), fromRecId, toRecId);
      
      return new Comparator<DataRecord>() {
        
        @Override
        public int compare(DataRecord o1, DataRecord o2) {
          // Records missing from the map count as 0 likes.
          int count1 = orderMap.get(Long.valueOf(o1.getRecordId())) == null ? 0 : orderMap.get(Long.valueOf(o1.getRecordId()));
          int count2 = orderMap.get(Long.valueOf(o2.getRecordId())) == null ? 0 :  orderMap.get(Long.valueOf(o2.getRecordId()));
          int r = count1 - count2;
          // When order is false, counts sort ascending but zero-like records go last: counts 0, 2,
          // 5 sort as 2, 5, 0.
          if (!order) {
            if (count1 == 0 && count2 != 0) {
              r = 1;//比較対象文書のlike数が0である場合は常に後になるようにr=1
            } else if (count2 == 0 && count1 != 0) {
              r = -1;//比較対象文書のlike数が0である場合(前位置を比較対象とするため)は常に前になるようにr=-1
            }
          }
          // When order is true the difference is negated, giving descending order: counts 0, 2, 5
          // sort as 5, 2, 0.
          return order ? -r : r;
        }
      };
    } catch (SQLException e) {
      log.error("failed to createRestrictedComparator for documnentLike.", e);
    }
    return null;
  }

  /**
   * Like文書取得。
   * @return Like取得
   */
  public DocumentLikeBean getLike() {
    return like;
  }

  /**
   * Like文書設定。
   * @param like Like
   */
  public void setLike(DocumentLikeBean like) {
    this.like = like;
  }

  /**
   * 順序取得。
   * @return 順序
   */
  public boolean isOrder() {
    return order;
  }

  /**
   * 順序設定。
   * @param order 順序
   */
  public void setOrder(boolean order) {
    this.order = order;
  }
}
