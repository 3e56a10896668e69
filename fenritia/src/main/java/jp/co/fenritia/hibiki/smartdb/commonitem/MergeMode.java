package jp.co.fenritia.hibiki.smartdb.commonitem;

/**
 * How much of a common item's settings is applied onto an existing target.
 */
public enum MergeMode {
	/**
	 * 必須項目のみ.するかしないかを指定する際に使用.<br>
	 * 一括編集などでカレントに設定されていないのに反映されてたまるか、という項目
	 */
	Mandatory,

	/**
	 * 推奨(おすすめ/がのぞましい)
	 * カレントに設定されていないものは設定が推される.
	 * がMandatoryフラグが立っているものは無条件に設定
	 */
	Recommend,

	/**
	 * すべて,かつMustのもの.反映が推される項目については向こうをすべて上書き
	 * Mandatoryの逆で用いることができる.
	 */
	All;
}
