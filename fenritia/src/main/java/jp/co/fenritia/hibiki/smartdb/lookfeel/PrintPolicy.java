/*
 * Holds the process-wide PDF print policy: whether printing runs at all, a blanket allow or deny
 * for binders, and per-binder ID exceptions. The single instance is built when the class loads. It
 * parses the hibiki.brd.printPolicy setting, or "allow=all" by default, through KeyValueParser
 * into key/parameter entries. setPolicy applies these entries in order, so later entries can
 * override earlier ones. isAllowPrintProcess and isAllowPrintBinder form the read side.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  PDF印刷の許可/不許可を表すクラス
 *  このクラスはシングルトン
 */
public class PrintPolicy {
    private Log log = LogFactory.getLog(PrintPolicy.class);

    // インスタンス生成(シングルトン)
    private static final PrintPolicy singleton = new PrintPolicy();

    /**
     * コンストラクタ
     * インスタンスは一度だけ生成される
     */
    private PrintPolicy() {
        // 印刷ポリシーの初期化
        try {
            // 構成設定ファイルから取得
            init(Application.getHibikiApplication().getSystemDefault().getString("hibiki.brd.printPolicy", "allow=all"));
        } catch (Exception e) {
            // If reading or parsing fails, printing is denied for the process and for all binders,
            // replacing any entries already applied.
            log.error("failed to init print policy from cofiguration file", e);
            setAllowPrintProcess(false);
            setBinderAllPolicy(false);
        }
    }

    /**
     * インスタンス取得
     */
    public static PrintPolicy getInstance() {
        // Always the instance built during class initialisation; calling init again on it adds to
        // the current state rather than resetting it.
        return singleton;
    }

    /**
     * Starts true, so a setting that never names process or all leaves printing enabled.
     */
    private boolean allowPrintProcess = true; // PDF印刷処理を許可するか
    /**
     * null is treated by isAllowPrintBinder like TRUE. The identity check there works because
     * autoboxing true yields the cached Boolean.TRUE.
     */
    private Boolean binderAllPolicy = null; // ユーザのバインダ権限を許可/不許可するかのポリシー(設定無しはnull)
    /**
     * Consulted only when binderAllPolicy is FALSE.
     */
    private List<Long> allowBinderList = new ArrayList<Long>(); // ユーザのバインダ権限を許可するバインダIDリスト
    /**
     * Consulted only when binderAllPolicy is null or TRUE.
     */
    private List<Long> denyBinderList = new ArrayList<Long>(); // ユーザのバインダ権限を不許可にするバインダIDリスト

    /**
     * PDF印刷処理を許可するかの取得
     */
    public boolean isAllowPrintProcess() {
        return allowPrintProcess;
    }

    /**
     * PDF印刷処理を許可するかの設定
     */
    private void setAllowPrintProcess(boolean allowPrintProcess) {
        this.allowPrintProcess = allowPrintProcess;
    }

    /**
     * ユーザのバインダ権限を許可/不許可するかのポリシー(設定無しはnull)の取得
     */
    public Boolean getBinderAllPolicy() {
        return binderAllPolicy;
    }

    /**
     * ユーザのバインダ権限を許可/不許可するかのポリシーの設定
     */
    private void setBinderAllPolicy(Boolean binderAllPolicy) {
        this.binderAllPolicy = binderAllPolicy;

        // バインダIDリストのクリア
        if (binderAllPolicy != null) {
            // Because of this clearing, order matters. With entries deny=[binder] and then
            // allow=[12], binder 12 is allowed; in the reverse order the clearing removes the
            // allow for 12.
            this.denyBinderList.clear();
            this.allowBinderList.clear();
        }
    }

    /**
     * ユーザのバインダ権限を許可するバインダIDリストの取得
     */
    public List<Long> getAllowBinderList() {
        // Returns the internal list itself, not a copy, so a caller's changes alter later
        // isAllowPrintBinder results.
        return allowBinderList;
    }

    /**
     * ユーザのバインダ権限を許可するバインダIDリストの追加
     */
    private void addAllowBinderList(List<Long> binderIdList) {
        // addAll keeps repeats, and removeAll drops every copy of each ID from the opposite list,
        // so the last mention of an ID wins.
        this.allowBinderList.addAll(binderIdList);

        // この設定と対立するバインダIDがないかチェック
        // 設定済みの denyBinderList からこの設定と対立するものはすべて削除する
        this.denyBinderList.removeAll(binderIdList);
    }

    /**
     * ユーザのバインダ権限を不許可にするバインダIDリストの取得
     */
    public List<Long> getDenyBinderList() {
        return denyBinderList;
    }

    /**
     * ユーザのバインダ権限を不許可するバインダIDリストの追加
     */
    private void addDenyBinderList(List<Long> binderIdList) {
        this.denyBinderList.addAll(binderIdList);

        // この設定と対立するバインダIDがないかチェック
        // 設定済みの allowBinderList からこの設定と対立するものはすべて削除する
        this.allowBinderList.removeAll(binderIdList);
    }

    /**
     * バインダIDに対してPDF印刷を許可するかの取得
     */
    public boolean isAllowPrintBinder(Long binderId) {
        // PDF 印刷をすべてのバインダに対して許可または不許可にするかを判断
        if (binderAllPolicy == null || binderAllPolicy == Boolean.TRUE) {
            // このバインダIDが PDF不許可のバインダIDリストに登録されていなければ OK
            return !denyBinderList.contains(binderId);
        } else {
            // このバインダIDが PDF許可のバインダIDリストに登録されていれば OK
            return allowBinderList.contains(binderId);
        }
    }

    /**
     * PDF印刷ポリシーの初期化
     */
    public void init(String printSet) {
        // 設定値をキーと値のリストに分解
        List<Map.Entry<String, List<String>>> setList = KeyValueParser.getKeyValueList(printSet);

        // 各設定に基づいて機能ポリシーを更新する
        for (Map.Entry<String, List<String>> cpSet : setList) {
            // ポリシーのセット
            setPolicy(cpSet);
        }
    }

    // 次の定数のみサポートする。他はサポートしない。
    // key=allow, param=binder
    // key=allow, param=process
    // key=allow, param=all
    // key=allow, param=ID
    // key=deny, param=binder
    // key=deny, param=process
    // key=deny, param=all
    // key=deny, param=ID
    // param には複数のバインダIDを取る。
    // 不明な文字列が含まれていれば無視するが情報ログを吐く
    private void setPolicy(Map.Entry<String, List<String>> cpSet) {
        // Keys are matched exactly. Any other key, including a different letter case, is ignored
        // without a log entry.
        if (cpSet.getKey().equals("allow")) {
            // key=allow の場合

            // バインダIDリスト
            List<Long> bids = new ArrayList<Long>();

            // IDs are collected during the loop and added only afterwards. For allow=[12, binder],
            // ID 12 therefore survives the clearing done by setBinderAllPolicy.
            for (String param : cpSet.getValue()) {
                if (param.equals("binder")) {
                    // 機能ポリシーにバインダ権限付与を設定
                    setBinderAllPolicy(true);
                } else if (param.equals("process")) {
                    // 機能ポリシーに PDF印刷処理を許可するを設定
                    setAllowPrintProcess(true);
                } else if (param.equals("all")) {
                    // バインダ権限付与、PDF印刷処理を許可する
                    setBinderAllPolicy(true);
                    setAllowPrintProcess(true);
                } else {
                    // バインダIDのリストを取得
                    try {
                        // Long.valueOf accepts a sign, so "-5" is kept as an ID. Non-numeric text,
                        // including padding with spaces, is logged and skipped.
                        bids.add(Long.valueOf(param));
                    } catch (NumberFormatException nfe) {
                        log.info("the setting of print policy contains unsupported string");
                    }
                }
            }

            // バインダIDリストを設定
            if (!bids.isEmpty()) {
                addAllowBinderList(bids);
            }
        } else if (cpSet.getKey().equals("deny")) {
            // key=deny の場合

            // バインダIDリスト
            List<Long> bids = new ArrayList<Long>();

            // Mirrors the allow branch with the opposite values; IDs gathered here are removed
            // from allowBinderList when added.
            for (String param : cpSet.getValue()) {
                if (param.equals("binder")) {
                    // 機能ポリシーにバインダ権限なしを設定
                    setBinderAllPolicy(false);
                } else if (param.equals("process")) {
                    // 機能ポリシーに PDF印刷処理を不許可を設定
                    setAllowPrintProcess(false);
                } else if (param.equals("all")) {
                    // バインダ権限なし、PDF印刷処理を不許可にする
                    setBinderAllPolicy(false);
                    setAllowPrintProcess(false);
                } else {
                    // バインダIDのリストを取得
                    try {
                        bids.add(Long.valueOf(param));
                    } catch (NumberFormatException nfe) {
                        log.info("the setting of print policy contains unsupported string");
                    }
                }
            }

            // バインダIDリストを設定
            if (!bids.isEmpty()) {
                addDenyBinderList(bids);
            }
        }
    }
}
