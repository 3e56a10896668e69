package jp.co.fenritia.hibiki.smartdb.sanction;

/**
 * 回覧ルートマネージャー
 */
public interface SanctionRouteManager {
}
