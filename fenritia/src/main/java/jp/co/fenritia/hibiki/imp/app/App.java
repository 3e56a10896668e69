package jp.co.fenritia.hibiki.imp.app;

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

/**
 * アプリケーションの基本情報を保持するためのインタフェースです。
 */
public interface App {

	/**
	 * Most accessors below mirror the members of AppDefinition with the same names.
	 */
	public abstract AppDefinition getAppDefinition();

	public abstract void setAppDefinition(AppDefinition def);

	/**
	 * In AppDefinition the same call also drops the cached Binder list, so it is rebuilt from the
	 * IDs.
	 */
	public abstract void addBinderId(long binderId);

	/**
	 * ハイパーリンクを追加します。
	 * @param link
	 */
	public abstract void addLink(HyperLink link);

	/**
	 * In AppDefinition the same call also drops the cached process definitions, so they are
	 * rebuilt from the numbers.
	 */
	public abstract void addProcessNum(int procNum);

	/**
	 * 関連バインダ ID リストを返します。
	 * @return 関連バインダ ID のリスト
	 */
	public abstract List<Long> getBinderIdList();

	/**
	 * 関連バインダのリストを返します。
	 * @return 関連バインダのリスト。
	 */
	public abstract List<Binder> getBinderList();

	/**
	 * カテゴリ情報を返します。
	 * @param locale ロケール
	 * @return カテゴリ情報
	 */
	public abstract AppCategory getCategory(Locale locale);

	/**
	 * カテゴリ ID を返します。
	 * @return カテゴリ ID
	 */
	public abstract int getCategoryId();

	/**
	 * 概要、説明を返します。
	 * @return 概要、説明
	 */
	public abstract String getDescription();

	/**
	 * Application ID, as set by setId.
	 */
	public abstract int getId();

	/**
	 * イメージデータを返します。
	 * @return イメージデータ
	 */
	public abstract AppImageData getImageData();

	/**
	 * ハイパーリンクのリストを返します。
	 * @return ハイパーリンクのリスト
	 */
	public abstract List<HyperLink> getLinkList();

	/**
	 * マニュアルを返します。
	 * @return マニュアル
	 */
	public abstract String getManual();

	/**
	 * 名前を返します。
	 * @return 名前
	 */
	public abstract String getName();

	/**
	 * アプリ管理者を返します。
	 * @return アプリ管理者
	 */
	public abstract Account getOwner() throws Exception;

	/**
	 * アプリ管理者のアカウント ID を返します。
	 * @return アカウント ID
	 */
	public abstract int getOwnerId();

	/**
	 * 名前（フリガナ）を返します。
	 * @return 名前（フリガナ）
	 */
	public abstract String getPhoneticName();

	/**
	 * 関連ワークフロー定義のリストを返します。
	 * @return ワークフロー定義のリスト
	 */
	public abstract List<WfProcessDefinition> getProcessList();

	/**
	 * 関連ワークフロー仕様IDのリストを返します。。
	 * @return ワークフロー仕様IDのリスト
	 */
	public abstract List<Integer> getProcessNumList();

	/**
	 * The ID list and the Binder list describe the same relation. In AppDefinition, setting the
	 * IDs clears the cached Binder list.
	 */
	public abstract void setBinderIdList(List<Long> binderIdList);

	/**
	 * In AppDefinition, setting the Binder list leaves the ID list unchanged.
	 */
	public abstract void setBinderList(List<Binder> binderList);

	/**
	 * カテゴリ ID を設定します。
	 * @param categoryId カテゴリ ID
	 */
	public abstract void setCategoryId(int categoryId);

	/**
	 * 概要、説明を設定します。
	 * @param description 概要、説明
	 */
	public abstract void setDescription(String description);

	/**
	 * アプリケーションの ID を設定します。
	 * @param appId アプリ ID
	 */
	public abstract void setId(int appId);

	/**
	 * イメージデータを設定します。
	 * @param imageData イメージデータ
	 */
	public abstract void setImageData(AppImageData imageData);

	/**
	 * ハイパーリンクのリストを設定します。
	 * @param linkList ハイパーリンクのリスト
	 */
	public abstract void setLinkList(List<HyperLink> linkList);

	/**
	 * マニュアルを設定します。
	 * @param manual マニュアル
	 */
	public abstract void setManual(String manual);

	/**
	 * 名前を設定します。
	 * @param name 名前
	 */
	public abstract void setName(String name);

	/**
	 * アプリ管理者のアカウント ID を設定します。
	 * @param ownerId アカウント ID
	 */
	public abstract void setOwnerId(int ownerId);

	/**
	 * 名前（フリガナ）を設定します。
	 * @param phoneticName 名前（フリガナ）
	 */
	public abstract void setPhoneticName(String phoneticName);

	/**
	 * 関連ワークフロー定義のリストを設定します。
	 * @param processList ワークフロー定義のリスト
	 */
	public abstract void setProcessList(List<WfProcessDefinition> processList);

	/**
	 * 関連ワークフロー仕様IDのリストを設定します。。
	 * @param processNumList ワークフロー仕様IDのリスト
	 */
	public abstract void setProcessNumList(List<Integer> processNumList);

	public abstract int getCommentCount();

	public abstract void setCommentCount(int commentCount);

	public abstract int getDelFlag();

	public abstract void setDelFlag(int delFlag);

	public abstract Date getLastMtime();

	public abstract void setLastMtime(Date lastMtime);

	/**
	 * Returns the Account, while getLastMaccountId returns only its ID. May throw.
	 */
	public abstract Account getLastMaccount() throws Exception;

	public abstract int getLastMaccountId();

	/**
	 * Two overloads: one takes an Account, the other takes only the account ID.
	 */
	public abstract void setLastMaccount(Account lastMaccount);

	public abstract void setLastMaccount(int lastMaccountId);

	public abstract int getMylistCount();

	public abstract void setMylistCount(int mylistCount);

	/**
	 * Registration account as an ID. getRegAccount returns the Account and may throw.
	 */
	public abstract int getRegAccountId();

	public abstract Account getRegAccount() throws Exception;

	/**
	 * Takes an account ID, not an Account.
	 */
	public abstract void setRegAccount(int regAccountId);

	public abstract Date getRegDate();

	public abstract void setRegDate(Date regDate);

	public abstract int getStarsCount();

	public abstract void setStarsCount(int starsCount);

	public abstract int getStarsSum();

	public abstract void setStarsSum(int starsSum);

	public abstract int getStatus();

	public abstract void setStatus(int status);

	/**
	 * Updating account as an ID. getUpdAccount returns the Account and may throw.
	 */
	public abstract int getUpdAccountId();

	public abstract Account getUpdAccount() throws Exception;

	/**
	 * Takes an account ID, not an Account.
	 */
	public abstract void setUpdAccount(int updAccountId);

	public abstract Date getUpdDate();

	public abstract void setUpdDate(Date updDate);

	public abstract double getRatio();

	/**
	 * お気に入り数を返します。
	 * @return お気に入り数
	 */
	public abstract int getFavorite();

	public abstract void setFavorite(int favorite);

	/**
	 * ログイン中ユーザのお気に入り設定を返します。
	 * @return ユーザのお気に入り設定
	 */
	public abstract boolean isUsersFavorite();

	/**
	 * アプリに対するユーザのコメントリストを返します。
	 * @return コメントリスト
	 */
	public abstract List<Comment> getComments();

	public abstract void setComments(List<Comment> comments);

	/**
	 * コメントを追加します。
	 * @param comment コメント
	 */
	public abstract void addComment(Comment comment);

	/**
	 * コメントを返します。
	 * @param index コメントインデックス
	 * @return コメント
	 */
	public abstract Comment getComment(int index);

	/**
	 * アプリを評価したユーザ数を設定します。
	 * @param commentUserCount ユーザ数
	 */
	public abstract void setCommentUserCount(int commentUserCount);

	/**
	 * アプリを評価したユーザ数を返します。
	 * @return ユーザ数
	 */
	public abstract int getCommentUserCount();

	/**
	 * アプリ管理者リストを返します。
	 * @return アプリ管理者リスト
	 */
	public abstract AccountList getAdminList();

	/**
	 * アプリ管理者リストを設定します。
	 * @param adminList アプリ管理者リスト
	 */
	public abstract void setAdminList(AccountList adminList);

	/**
	 * アプリユーザリストを返します。
	 * @return アプリケーションの利用が許可されたリスト
	 */
	public abstract AccountList getUserList();

	/**
	 * アプリユーザリストを設定します。
	 * @param userList アプリケーションの利用が許可されたリスト
	 */
	public abstract void setUserList(AccountList userList);

	/**
	 * Paired with getMyScore.
	 */
	public abstract void setMyScore(int myScore);

	public abstract int getMyScore();

}
