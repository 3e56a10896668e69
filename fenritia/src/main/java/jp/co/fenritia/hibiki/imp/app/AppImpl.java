/*
 * Holds one app: the definition data lives in a separate AppDefinition, and usage and audit data
 * live directly in this object. Definition getters, setters and add methods only forward to that
 * definition object. The remaining fields store ids, dates, counters and flags exactly as set,
 * with no checks. The registering, updating and last-modifying accounts are looked up lazily from
 * their ids through the application's account manager and then cached here. The star average is
 * derived on each call from the stored sum and count.
 */
package jp.co.fenritia.hibiki.imp.app;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.fenritia.hibiki.imp.category.AppCategory;
import jp.co.fenritia.hibiki.imp.parts.AppImageData;
import jp.co.fenritia.hibiki.imp.parts.Comment;
import jp.co.fenritia.hibiki.imp.parts.HyperLink;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;

/**
 * IMPアプリ実装クラス
 *
 */
public class AppImpl implements App {
    /**
     * Target of every definition-related delegate; replacing it through setAppDefinition moves all
     * of those reads and writes to the new object.
     */
    private AppDefinition def;
    private int commentCount;
    private int delFlag;
    private Date lastMtime;
    /**
     * Cached account for lastMaccountId; it is filled on first use by getLastMaccount or directly
     * by setLastMaccount(Account), and neither setter touches the other field.
     */
    private Account lastMaccount;
    /**
     * An id of 0 is treated as no account, so getLastMaccount does no lookup and returns the
     * cached value, which is null unless an Account was set.
     */
    private int lastMaccountId;
    private int mylistCount;
    private int regAccountId;
    /**
     * Lazily loaded counterpart of regAccountId; it stays independent of the id once cached.
     */
    private Account regAccount;
    private Date regDate;
    /**
     * starsCount and starsSum are the inputs to getRatio; the average is derived from them rather
     * than stored.
     */
    private int starsCount;
    private int starsSum;
    private int updAccountId;
    /**
     * Lazily loaded counterpart of updAccountId, cached the same way as regAccount.
     */
    private Account updAccount;
    private Date updDate;

    /**
     * アプリ定義を取得します。
     * @return アプリ定義
     */
    public AppDefinition getAppDefinition() {
        return def;
    }
    
    /**
     * アプリ定義を設定します。
     * @param appDefinition アプリ定義
     */
    public void setAppDefinition(AppDefinition appDefinition) {
        // Values set on the previous definition stay with that object and are no longer visible
        // through this app.
        this.def = appDefinition;
    }
    
    /**
     * コンストラクタ
     */
    public AppImpl() {
        // Starts with an empty definition so the forwarding methods have a target before
        // setAppDefinition is called.
        def = new AppDefinition();
    }
    
    /**
     * バインダーIDを追加します。
     * @param binderId バインダーID
     */
    public void addBinderId(long binderId) {
        def.addBinderId(binderId);
    }
    
    /**
     * ハイパーリンク情報を追加します。
     * @param link ハイパーリンク情報
     */
    public void addLink(HyperLink link) {
        def.addLink(link);
    }
    
    /**
     * プロセス番号を追加します。
     * @param processNum プロセス番号
     */
    public void addProcessNum(int processNum) {
        def.addProcessNum(processNum);
    }
    
    /**
     * バインダーIDのリストを取得します。
     * @return バインダーIDのリスト
     */
    public List<Long> getBinderIdList() {
        return def.getBinderIdList();
    }
    
    /**
     * バインダーのリストを取得します。
     * @return バインダーのリスト
     */
    public List<Binder> getBinderList() {
        // Whatever binders the definition holds; AppManager.postLoadDefinition is documented as
        // building them from the binder ids, so this list may not reflect getBinderIdList before
        // that step.
        return def.getBinderList();
    }

    /**
     * アプリカテゴリを取得します。
     * @return アプリカテゴリ
     */
    public AppCategory getCategory() {
        return def.getCategory();
    }
    
    /**
     * アプリカテゴリを取得します。
     * @param locale アプリカテゴリのロケール
     * @return アプリカテゴリ
     */
    public AppCategory getCategory(Locale locale) {
        return def.getCategory(locale);
    }

    /**
     * アプリカテゴリIDを取得します。
     * @return アプリカテゴリID
     */
    public int getCategoryId() {
        return def.getCategoryId();
    }
    
    /**
     * アプリの説明を取得します。
     * @return アプリの説明
     */
    public String getDescription() {
        return def.getDescription();
    }
    
    /**
     * IMPアプリIDを取得します。
     * @return IMPアプリID
     */
    public int getId() {
        return def.getId();
    }
    
    /**
     * 画像データを取得します。
     * @return 画像データ
     */
    public AppImageData getImageData() {
        return def.getImageData();
    }
    
    /**
     * ハイパーリンクのリストを取得します。
     * @return ハイパーリンクのリスト
     */
    public List<HyperLink> getLinkList() {
        return def.getLinkList();
    }

    /**
     * マニュアルを取得します。
     * @return マニュアル
     */
    public String getManual() {
        return def.getManual();
    }

    /**
     * IMPアプリ名を取得します。
     * @return IMPアプリ名
     */
    public String getName() {
        return def.getName();
    }

    /**
     * オーナーを取得します。
     * @return オーナー
     * @throws Exception 例外
     */
    public Account getOwner() throws Exception {
        // Any exception raised while the definition resolves its owner propagates unchanged to the
        // caller.
        return def.getOwner();
    }

    /**
     * オーナーIDを取得します。
     * @return オーナーID
     */
    public int getOwnerId() {
        return def.getOwnerId();
    }
    
    /**
     * IMPアプリ名の読みを取得します。
     * @return IMPアプリ名の読み
     */
    public String getPhoneticName() {
        return def.getPhoneticName();
    }

    /**
     * プロセスリストを取得します。
     * @return プロセスリスト
     */
    public List<WfProcessDefinition> getProcessList() {
        return def.getProcessList();
    }

    /**
     * プロセス番号リストを取得します。
     * @return プロセス番号リスト
     */
    public List<Integer> getProcessNumList() {
        return def.getProcessNumList();
    }
    
    /**
     * バインダーID一覧を設定します。
     * @param binderIdList バインダーID一覧
     */
    public void setBinderIdList(List<Long> binderIdList) {
        def.setBinderIdList(binderIdList);
    }
    
    /**
     * バインダー一覧を設定します。
     * @param binderList バインダー一覧
     */
    public void setBinderList(List<Binder> binderList) {
        def.setBinderList(binderList);
    }
    
    /**
     * カテゴリIDを設定します。
     * @param categoryId カテゴリID
     */
    public void setCategoryId(int categoryId) {
        def.setCategoryId(categoryId);
    }
    
    /**
     * 説明を設定します。
     * @param description 説明
     */
    public void setDescription(String description) {
        def.setDescription(description);
    }

    /**
     * IMPアプリIDを設定します。
     * @param id IMPアプリID
     */
    public void setId(int id) {
        def.setId(id);
    }

    /**
     * ステータスを取得します。
     */
    public int getStatus() {
        return def.getStatus();
    }

    /**
     * ステータスを設定します。
     */
    public void setStatus(int status) {
        def.setStatus(status);
    }

    /**
     * 画像データを設定します。
     * @param imageData 画像データ
     */
    public void setImageData(AppImageData imageData) {
        def.setImageData(imageData);
    }
    
    /**
     * ハイパーリンクを設定します。
     * @param linkList ハイパーリンク
     */
    public void setLinkList(List<HyperLink> linkList) {
        def.setLinkList(linkList);
    }
    
    /**
     * マニュアルを設定します。
     * @param manual マニュアル
     */
    public void setManual(String manual) {
        def.setManual(manual);
    }
    
    /**
     * IMPアプリ名を設定します。
     * @param name IMPアプリ名
     */
    public void setName(String name) {
        def.setName(name);
    }
    
    /**
     * オーナーIDを設定します。
     * @param ownerId オーナーID
     */
    public void setOwnerId(int ownerId) {
        def.setOwnerId(ownerId);
    }
    
    /**
     * IMPアプリ名の読みを設定します。
     * @param phoneticName IMPアプリ名の読み
     */
    public void setPhoneticName(String phoneticName) {
        def.setPhoneticName(phoneticName);
    }
    
    /**
     * プロセス定義リストを設定します。
     * @param processList プロセス定義リスト
     */
    public void setProcessList(List<WfProcessDefinition> processList) {
        def.setProcessList(processList);
    }

    /**
     * プロセス番号リストを設定します。
     * @param processNumList プロセス番号リスト
     */
    public void setProcessNumList(List<Integer> processNumList) {
        def.setProcessNumList(processNumList);
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getAdminList()
     */
    @Override
    public AccountList getAdminList() {
        return def.getAdminList();
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getUserList()
     */
    @Override
    public AccountList getUserList() {
        return def.getUserList();
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#setAdminList(jp.co.fenritia.insuite.common.account.AccountList)
     */
    @Override
    public void setAdminList(AccountList adminList) {
        def.setAdminList(adminList);
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#setUserList(jp.co.fenritia.insuite.common.account.AccountList)
     */
    @Override
    public void setUserList(AccountList userList) {
        def.setUserList(userList);
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getLastMtime()
     */
    @Override
    public Date getLastMtime() {
        return lastMtime;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#setLastMtime(java.util.Date)
     */
    @Override
    public void setLastMtime(Date lastMtime) {
        this.lastMtime = lastMtime;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getLastMaccount()
     */
    @Override
    public Account getLastMaccount() throws Exception {
        // Looks up the account only when nothing is cached and an id is set. A successful lookup
        // is reused on later calls, while a null result is looked up again on the next call.
        if (lastMaccount == null && lastMaccountId != 0) {
            // A failure in the account manager propagates as the declared Exception, and the cache
            // stays null.
            lastMaccount = Application.getHibikiApplication().getAccountManager().getAccountInstance(lastMaccountId);
        }
        return lastMaccount;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#setLastMaccount(jp.co.fenritia.insuite.common.account.Account)
     */
    @Override
    public void setLastMaccount(Account lastMaccount) {
        // Does not change lastMaccountId, so getLastMaccountId may refer to a different account
        // than the one stored here.
        this.lastMaccount = lastMaccount;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getLastMaccountId()
     */
    @Override
    public int getLastMaccountId() {
        return lastMaccountId;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#setLastMaccount(int)
     */
    @Override
    public void setLastMaccount(int lastMaccountId) {
        // Only the id changes; if an account was already cached, getLastMaccount keeps returning
        // that cached object.
        this.lastMaccountId = lastMaccountId;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getMylistCount()
     */
    @Override
    public int getMylistCount() {
        return mylistCount;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#setMylistCount(int)
     */
    @Override
    public void setMylistCount(int mylistCount) {
        this.mylistCount = mylistCount;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getRegAccountId()
     */
    @Override
    public int getRegAccountId() {
        return regAccountId;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getRegAccount()
     */
    @Override
    public Account getRegAccount() throws Exception {
        // Same lazy lookup as getLastMaccount: an id of 0 returns null, and a found account is
        // cached for later calls.
        if (regAccount == null && regAccountId != 0) {
            regAccount = Application.getHibikiApplication().getAccountManager().getAccountInstance(regAccountId);
        }
        return regAccount;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#setRegAccount(int)
     */
    @Override
    public void setRegAccount(int regAccount) {
        // Despite the name, this stores the id; a previously cached regAccount is left as it was.
        this.regAccountId = regAccount;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getRegDate()
     */
    @Override
    public Date getRegDate() {
        return regDate;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#setRegDate(java.util.Date)
     */
    @Override
    public void setRegDate(Date regDate) {
        this.regDate = regDate;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getStarsCount()
     */
    @Override
    public int getStarsCount() {
        return starsCount;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#setStarsCount(int)
     */
    @Override
    public void setStarsCount(int starsCount) {
        this.starsCount = starsCount;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getStarsSum()
     */
    @Override
    public int getStarsSum() {
        return starsSum;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#setStarsSum(int)
     */
    @Override
    public void setStarsSum(int starsSum) {
        this.starsSum = starsSum;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getUpdAccountId()
     */
    @Override
    public int getUpdAccountId() {
        return updAccountId;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getUpdAccount()
     */
    @Override
    public Account getUpdAccount() throws Exception {
        // Lazy lookup keyed on updAccountId; an id of 0 skips the lookup and returns whatever is
        // cached.
        if (updAccount == null && updAccountId != 0) {
            updAccount = Application.getHibikiApplication().getAccountManager().getAccountInstance(updAccountId);
        }
        return updAccount;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#setUpdAccount(int)
     */
    @Override
    public void setUpdAccount(int updAccount) {
        // Stores only the id; an updAccount already loaded by getUpdAccount is not replaced.
        this.updAccountId = updAccount;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getUpdDate()
     */
    @Override
    public Date getUpdDate() {
        return updDate;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#setUpdDate(java.util.Date)
     */
    @Override
    public void setUpdDate(Date updDate) {
        this.updDate = updDate;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getCommentCount()
     */
    @Override
    public int getCommentCount() {
        return commentCount;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#setCommentCount(int)
     */
    @Override
    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getDelFlag()
     */
    @Override
    public int getDelFlag() {
        return delFlag;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#setDelFlag(int)
     */
    @Override
    public void setDelFlag(int delFlag) {
        this.delFlag = delFlag;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.hibiki.imp.app.App#getRatio()
     */
    @Override
    public double getRatio() {
        // Both values must be non-zero: a zero count would make the division throw
        // ArithmeticException, and a zero sum gives 0 anyway.
        if (this.starsCount != 0 && this.starsSum != 0) {
            BigDecimal sum = new BigDecimal(this.starsSum);
            BigDecimal cnt = new BigDecimal(this.starsCount);
            // Divides to one decimal place with half-up rounding. For example, a sum of 7 over 2
            // gives 3.5, 10 over 3 gives 3.3, and 5 over 3 gives 1.7.
            return sum.divide(cnt, 1, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        // Returned when there are no ratings or the sum is 0, so callers cannot tell an unrated
        // app from one whose ratings sum to zero.
        return 0D;
    }
    
    /*
     * お気に入り
     */
    private int favorite;
    
    @Override
    public int getFavorite() {
        return this.favorite;
    }
    
    @Override
    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }
    
    @Override
    public boolean isUsersFavorite() {
        // Only the value 1 counts as a favorite; 0 and any other stored number give false.
        if (this.favorite == 1) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * コメント
     */
    /**
     * コメント一覧
     */
    private List<Comment> comments = new ArrayList<Comment>();
    /**
     * コメントユーザー数
     */
    private int commentUserCount;
    
    @Override
    public void setCommentUserCount(int sum) {
        this.commentUserCount = sum;
    }
    
    /**
     * Returns the count exactly as set; it is not computed from the comments list.
     */
    public int getCommentUserCount() {
        return this.commentUserCount;
    }

    /**
     * コメントリストを取得する。
     * @return コメントリスト
     */
    @Override
    public List<Comment> getComments() {
        return comments;
    }
    
    /**
     * コメントリストをセットする。
     * @param comments コメントリスト
     */
    @Override
    public void setComments(List<Comment> comments) {
        // Replaces the list reference; addComment and getComment then work on the new list, so it
        // must not be null.
        this.comments = comments;
    }
    
    /**
     * コメントを追加する。
     * @param comment コメント
     */
    @Override
    public void addComment(Comment comment) {
        // Appends without checking for duplicates, so two comments may share an index.
        comments.add(comment);
    }
    
    /**
     * コメントを取得する。
     * @param index インデックス
     * @return コメント
     */
    @Override
    public Comment getComment(int index) {
      // Searches by each comment's own getIndex value, not by list position. For example,
      // getComment(3) on comments with indexes 1, 3, 3 returns the first comment with index 3.
      for (Comment com : comments) {
          if (com.getIndex() == index) {
              return com;
          }
      }
      // Returned when no comment has the requested index, including when the list is empty.
      return null;
    }
    
    /*
     * レーティング
     */
    private int myScore;

	@Override
	public int getMyScore() {
		// Returns the stored value only; getRatio does not include it.
		return myScore;
	}

	@Override
	public void setMyScore(int myScore) {
		this.myScore = myScore;
	}
}
