/*
 * Orders rows of the cross-binder statistics table for display. compare picks one field by the key
 * given at construction, compares it with CompareToBuilder and multiplies a nonzero result by
 * order. When the field values are equal, or the key is unknown, the BinderComparator built from
 * the same key and order decides.
 */
package jp.co.fenritia.hibiki.smartdb.stats;

import java.util.Comparator;

import jp.co.fenritia.hibiki.smartdb.stats.MyBinderStatsAction.CrossBinderStatsData;
import jp.co.fenritia.insuite.brd.binder.BinderComparator;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * 使用状況統計表の表示用Comparatorクラス
 */
public class StatisticsComparator implements Comparator<MyBinderStatsAction.CrossBinderStatsData> {

    /**
     * Multiplier for the field comparison, for example -1 for descending. It is not applied to the
     * binder fallback, which gets order through its own constructor.
     */
    private final int order;
    private String compareKey = null;
    private BinderComparator bc = null;
    
    /**
     * コンストラクタ
     * @param key 比較キー
     * @param order 並び順（比較結果に掛ける値）
     */
    public StatisticsComparator(String key , int order) {
        // The tie-breaker gets the same key and order, so its direction follows BinderComparator's
        // own handling of them.
        this.bc = new BinderComparator(key  ,  order);
        this.compareKey = key;
        this.order = order;
    }
    
    /**
     * 比較条件の設定
     * 1. 比較キーによる比較
     * 2. それでもコンペア結果は0の場合、バインダによる比較
     */
    @Override
    public int compare(CrossBinderStatsData c1, CrossBinderStatsData c2) {
        
        int ret = 0;
        // A null key throws NullPointerException here on the first comparison, because a switch on
        // a String dereferences it.
        switch(this.compareKey){
        case "docViewDate":
            ret  = compareDocViewDate(c1 , c2);
            break;
        case "docCreateDate":
            ret  = compareDocCreateDate(c1 , c2);
            break;
        case "docUpdateDate":
            ret  = compareDocUpdateDate(c1 , c2);
            break;
        case "read":
            ret  = compareRead(c1 , c2);
            break;
        case "create":
            ret = compareCreate(c1 , c2);
            break;
        case "update":
            ret = compareUpdate(c1 , c2);
            break;
        case "delete":
            ret  = compareDelete(c1 , c2);
            break;
        case "totalcount":
            ret  = compareTotalCount(c1 , c2);
            break;
        case "datasize":
            ret  = compareDataSize(c1 , c2);
            break;
        case "uploadedFileSize":
            ret  = compareUploadedFilesSize(c1 , c2);
            break;
        case "cloudSize":
            ret  = compareCloudSize(c1 , c2);
            break;
        
        // An unmatched key leaves ret at 0, so every pair is ordered by the binder fallback alone.
        default :
            ret = 0;
            break;
        }
        
        // Example with key "read" and order -1: read counts 5 and 3 give 1 from the builder, which
        // becomes -1, so the row with 5 sorts first.
        if(ret == 0){
            ret = bc.compare(c1.binder , c2.binder);
        }else{
            ret *= this.order;
        }
        return ret;    
    }

    /**
     * 該当キャビネットの閲覧日の比較
     * @param c1 比較キャビネット１
     * @param c2 比較キャビネット２
     * @return  (int) 比較の結果
     */
    public int compareDocViewDate(CrossBinderStatsData c1, CrossBinderStatsData c2) {
        // The dates are compared as strings, so the order is lexical. CompareToBuilder places a
        // null date before any non-null one.
        String d1 = c1.getDocLatestViewDate();
        String d2 = c2.getDocLatestViewDate();
        
        CompareToBuilder builder = new CompareToBuilder();
        builder.append(d1 , d2);
        return builder.toComparison();
    }

    /**
     * 該当キャビネットの登録日の比較
     * @param c1 比較キャビネット１
     * @param c2 比較キャビネット２
     * @return  (int) 比較の結果
     */
    public int compareDocCreateDate(CrossBinderStatsData c1,CrossBinderStatsData c2) {
        // Same string and null rules as the view date.
        String d1 = c1.getDocLatestRegisterDate();
        String d2 = c2.getDocLatestRegisterDate();
        
        CompareToBuilder builder = new CompareToBuilder();
        builder.append(d1 , d2);
        return builder.toComparison();
    }
    
    /**
     * 該当キャビネットの更新日の比較
     * @param c1 比較キャビネット１
     * @param c2 比較キャビネット２
     * @return  (int) 比較の結果
     */
    public int compareDocUpdateDate(CrossBinderStatsData c1,CrossBinderStatsData c2) {
        // Same string and null rules as the view date.
        String d1 = c1.getDocLatestUpdateDate();
        String d2 = c2.getDocLatestUpdateDate();
        
        CompareToBuilder builder = new CompareToBuilder();
        builder.append(d1 , d2);
        return builder.toComparison();
    }
    
    /**
     * 閲覧件数の比較
     * @param c1 比較キャビネット１
     * @param c2 比較キャビネット２
     * @return  (int) 比較の結果
     */
    public int compareRead(CrossBinderStatsData c1, CrossBinderStatsData c2) {
        // For primitive ints the builder returns exactly -1, 0 or 1, so multiplying by order only
        // flips the sign.
        int r1 = c1.getRead();
        int r2 = c2.getRead();
        
        CompareToBuilder builder = new CompareToBuilder();
        builder.append(r1, r2);
        return builder.toComparison();
    }


    /**
     * 作成件数の比較
     * @param c1 比較キャビネット１
     * @param c2 比較キャビネット２
     * @return (int) 比較の結果
     */
    public int compareCreate(CrossBinderStatsData c1, CrossBinderStatsData c2) {
        // Same int pattern as the read count, applied to create counts.
        int cr1 = c1.getCreate();
        int cr2 = c2.getCreate();
        
        CompareToBuilder builder = new CompareToBuilder();
        builder.append(cr1 , cr2);
        return builder.toComparison();
    }

    
    /**
     * 更新件数の比較
     * @param c1 比較キャビネット１
     * @param c2 比較キャビネット２
     * @return (int) 比較の結果
     */
    public int compareUpdate(CrossBinderStatsData c1, CrossBinderStatsData c2) {
        // Same int pattern, applied to update counts.
        int u1 = c1.getUpdate();
        int u2 = c2.getUpdate();
        
        CompareToBuilder builder = new CompareToBuilder();
        builder.append(u1 ,u2);
        return builder.toComparison();
    }

    /**
     * 削除件数の比較
     * @param c1 比較キャビネット１
     * @param c2 比較キャビネット２
     * @return (int) 比較の結果
     */
    public int compareDelete(CrossBinderStatsData c1, CrossBinderStatsData c2) {
        // Same int pattern, applied to delete counts.
        int d1 = c1.getDelete();
        int d2 = c2.getDelete();
        
        CompareToBuilder builder = new CompareToBuilder();
        builder.append(d1 , d2);
        return builder.toComparison();
    }

    /**
     * 登録件数の比較
     * @param c1 比較キャビネット１
     * @param c2 比較キャビネット２
     * @return  (int) 比較の結果
     */
    public int compareTotalCount(CrossBinderStatsData c1, CrossBinderStatsData c2) {
        // Same int pattern, applied to total record counts.
        int t1 = c1.getTotalRecordCount();
        int t2 = c2.getTotalRecordCount();
        
        CompareToBuilder builder = new CompareToBuilder();
        builder.append(t1 , t2);
        return builder.toComparison();
    }

    /**
     * DBサイズの比較
     * @param c1 比較キャビネット１
     * @param c2 比較キャビネット２
     * @return (int) 比較の結果
     */
    public int compareDataSize(CrossBinderStatsData c1, CrossBinderStatsData c2) {
        // Sizes are longs, and the builder still yields -1, 0 or 1.
        long l1 = c1.getDatabaseSize();
        long l2 = c2.getDatabaseSize();
        
        CompareToBuilder builder = new CompareToBuilder();
        builder.append(l1, l2);
        return builder.toComparison();
    }

    /**
     * ファイルサイズの比較
     * @param c1 比較キャビネット１
     * @param c2 比較キャビネット２
     * @return (int) 比較の結果
     */
    public int compareUploadedFilesSize(CrossBinderStatsData c1, CrossBinderStatsData c2) {
        // Same long pattern as the database size.
        long f1 = c1.getUploadedFilesSize();
        long f2 = c2.getUploadedFilesSize();
        
        CompareToBuilder builder = new CompareToBuilder();
        builder.append(f1, f2);
        return builder.toComparison();
    }
    
    /**
     * クラウドサイズの比較
     * @param c1 比較キャビネット１
     * @param c2 比較キャビネット２
     * @return (int) 比較の結果
     */
    public int compareCloudSize(CrossBinderStatsData c1, CrossBinderStatsData c2) {
        // Same long pattern as the database size.
        long f1 = c1.getCloudSize();
        long f2 = c2.getCloudSize();
        
        CompareToBuilder builder = new CompareToBuilder();
        builder.append(f1, f2);
        return builder.toComparison();
    }
}
