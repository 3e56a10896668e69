/*
 * Holds a common form item's shared bookkeeping (data key, inherit list, registration and
 * last-update dates and account ids) and carries out the property work the item hands to it. The
 * single constructor argument is kept twice: as a CommonFormItem for its inherit list and as an
 * AbstractFormItem for its display properties. getProperties writes those properties into JSON,
 * and setPropertiesFromJSON merges them back through CommonItemUtils. applyProperties copies them
 * onto another form item.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.FormItemDecorator;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class CommonFormItemDelegator {
	private String dataKey;
	private List<String> inherit;
	private Date lastUpdDate;
	private int lastUpdAccountId;
	private Date regDate;
	private int regAccountId;

	private final CommonFormItem inner_common;
	private final AbstractFormItem inner_abs;

	/**
	 * The cast throws ClassCastException unless item is also an AbstractFormItem; afterwards both
	 * fields refer to the same object.
	 */
	public CommonFormItemDelegator(CommonFormItem item){
		this.inner_common = item;
		this.inner_abs = (AbstractFormItem)item;
	}

	/**
	 * @return データキー
	 */
	public String getDataKey() {
		return dataKey;
	}

	/**
	 * @param dataKey データキー
	 */
	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}

	/**
	 * @return 最終更新日時
	 */
	public Date getLastUpdDate() {
		return lastUpdDate;
	}

	/**
	 * @param lastUpdDate 最終更新日時
	 */
	public void setLastUpdDate(Date lastUpdDate) {
		this.lastUpdDate = lastUpdDate;
	}

	/**
	 * Accountを取得します
	 * @return Account。取得に失敗した場合は null
	 */
	public Account getLastUpdAccount() {
		try {
			// Any exception from the account lookup is swallowed and turned into null, so callers
			// must null-check the result.
			return Application.getHibikiApplication().getAccountManager().getAccountInstance(this.lastUpdAccountId);
		} catch (Exception e) {
			return null;
		} 
	}

	/**
	 * @return 最終更新アカウント
	 */
	public int getLastUpdAccountId() {
		return lastUpdAccountId;
	}

	/**
	 * @param lastUpdAccountId 最終更新アカウント
	 */
	public void setLastUpdAccountId(int lastUpdAccountId) {
		this.lastUpdAccountId = lastUpdAccountId;
	}

	/**
	 * @return 作成日時
	 */
	public Date getRegDate() {
		return regDate;
	}

	/**
	 * @param regDate 作成日時
	 */
	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}

	/**
	 * Accountを取得します
	 * @return Account。取得に失敗した場合は null
	 */
	public Account getRegAccount() {
		try {
			return Application.getHibikiApplication().getAccountManager().getAccountInstance(this.regAccountId);
		} catch (Exception e) {
			return null;
		} 
	}

	/**
	 * @return 作成アカウント
	 */
	public int getRegAccountId() {
		return regAccountId;
	}

	/**
	 * @param regAccountId 作成アカウント
	 */
	public void setRegAccountId(int regAccountId) {
		this.regAccountId = regAccountId;
	}

	/**
	 * getProperties and applyProperties read the inherit list from the wrapped item's
	 * getInherit(), not from this field.
	 */
	public List<String> getInherit() {
		return inherit;
	}
	public void setInherit(List<String> inherit) {
		this.inherit = inherit;
	}

	/**
	 * プロパティを JSON に展開します。
	 * @return プロパティの JSON
	 */
	public JSONObject getProperties() {
		JSONObject json = new JSONObject();
		// The wrapped item's inherit list is joined with commas, e.g. [title, bgColor] becomes
		// "title,bgColor"; setPropertiesFromJSON splits the same comma format.
		json.put("inherit", Joiner.on(",").join(inner_common.getInherit()));

		json.put("titleStyle", inner_abs.getTitleStyle());
		FormItemDecorator deco = inner_abs.getTitleDecorator();
		// Decorators are written only when non-empty and description only when non-null, so
		// readers must allow those keys to be absent; style, colour, alignment and flag are always
		// written.
		if (!deco.isEmpty()){
			json.put("titleDecorator", deco.toJSON());
		}
		String description = inner_abs.getDescription();
		if (description != null) {
			json.put("description", description);
		}
		json.put("descriptionStyle", inner_abs.getDescriptionStyle());
		deco = inner_abs.getDescriptionDecorator();
		if (!deco.isEmpty()){
			json.put("descriptionDecorator", deco.toJSON());
		}
		json.put("bgColor", inner_abs.getBgColor());
		json.put("halign", inner_abs.getHalign());
		json.put("mustInputFlag", inner_abs.getMustInputFlag());
		return json;
	}

	/**
	 * JSON からプロパティをセットします。
	 * @param json
	 * @param mode
	 */
	public void setPropertiesFromJSON(JSONObject json, MergeMode mode) {
		List<String> mandatory;
		// "mandatory" wins over "inherit", and with neither key the list is empty; e.g.
		// {"inherit":"title,halign"} gives [title, halign]. Arrays.asList returns a fixed-size
		// list, so it cannot be added to.
		if (json.has("mandatory")) {
			mandatory = Arrays.asList(StringUtils.split(json.getString("mandatory"), ','));
		} else if (json.has("inherit")) {
			mandatory = Arrays.asList(StringUtils.split(json.getString("inherit"), ','));
		} else {
			mandatory = ImmutableList.of();
		}

		// Each call merges one key, using the same key names that getProperties writes; how
		// mandatory and mode decide whether the JSON value is taken is settled inside
		// CommonItemUtils.
		CommonItemUtils.mergeInt(inner_abs, "titleStyle", json, mandatory, mode);
		CommonItemUtils.mergeFormDecorator(inner_abs, "titleDecorator", json, mandatory, mode);
		CommonItemUtils.mergeString(inner_abs, "description", json, mandatory, mode);
		CommonItemUtils.mergeInt(inner_abs, "descriptionStyle", json, mandatory, mode);
		CommonItemUtils.mergeFormDecorator(inner_abs, "descriptionDecorator", json, mandatory, mode);
		CommonItemUtils.mergeColor(inner_abs, "bgColor", json, mandatory, mode);
		CommonItemUtils.mergeInt(inner_abs, "halign", json, mandatory, mode);
		CommonItemUtils.mergeInt(inner_abs, "mustInputFlag", json, mandatory, mode);
	}

	/**
	 * 共通アイテムの属性値をディスクリプター側に適用する。
	 * @param target
	 */
	public void applyProperties(AbstractFormItem target) {
		final Collection<String> inherits = inner_common.getInherit();
		// For every property the common item's value is copied when its key is inherited or the
		// target's value is missing (empty string, zero, null or empty decorator). Example: with
		// inherits = [title], a target title "Name" is replaced, and a titleStyle of 0 is also
		// filled in.
		if(inherits.contains("handle") || StringUtils.isEmpty(target.getHandle())) { // 上書き完了後に値が存在するようにする
			try{
				target.setHandle(inner_abs.getHandle());
			}catch(IllegalArgumentException e){
				// 予約済み文字を使っていた場合の例外を rethrow
				// 共通[れ]から利用しているアイテムでそういった文字を使っている場合でも
				// バリデーションエラーになるようにする。
				Throwable cause = e.getCause();
				// Handle is applied first, so either throw leaves all the later properties of the
				// target unchanged.
				if(cause instanceof ActionErrorException){
					throw (ActionErrorException)cause;
				}else{
					// 予約済み文字を利用している場合以外で IllegalArgument
					// 例外が発生した場合
					throw e;
				}
			}
		}
		if(inherits.contains("title") || StringUtils.isEmpty(target.getTitle())) { // 上書き完了後に値が存在するようにする
			target.setTitle(inner_abs.getTitle());
		}
		if(inherits.contains("titleStyle") || target.getTitleStyle() == 0) { // 上書き完了後に値が存在するようにする
			target.setTitleStyle(inner_abs.getTitleStyle());
		}
		// The null test must come before isEmpty() so that a target without a decorator does not
		// throw NullPointerException.
		if(inherits.contains("titleDecorator") || target.getTitleDecorator() == null || target.getTitleDecorator().isEmpty()) {
			target.setTitleDecorator(inner_abs.getTitleDecorator());
		}
		if(inherits.contains("description") || StringUtils.isEmpty(target.getDescription())) {
			target.setDescription(inner_abs.getDescription());
		}
		if(inherits.contains("descriptionStyle") || target.getDescriptionStyle() == 0) {
			target.setDescriptionStyle(inner_abs.getDescriptionStyle());
		}
		if(inherits.contains("descriptionDecorator") || target.getDescriptionDecorator() == null || target.getDescriptionDecorator().isEmpty()) {
			target.setDescriptionDecorator(inner_abs.getDescriptionDecorator());
		}
		// Only null counts as missing here; an empty colour string on the target is kept, unlike
		// empty titles and descriptions.
		if(inherits.contains("bgColor") || target.getBgColor() == null) {
			target.setBgColor(inner_abs.getBgColor());
		}
		if(inherits.contains("halign") || target.getHalign() == 0) { // 上書き完了後に値が存在するようにする
			target.setHalign(inner_abs.getHalign());
		}
		if(inherits.contains("mustInputFlag") || target.getMustInputFlag() == 0) { // 上書き完了後に値が存在するようにする
			target.setMustInputFlag(inner_abs.getMustInputFlag());
		}
	}
}
