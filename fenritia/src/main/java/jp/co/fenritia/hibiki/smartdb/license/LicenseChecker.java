/*
 * Queries each license checker answers, plus the words that mark a license value as unlimited.
 */
package jp.co.fenritia.hibiki.smartdb.license;

/**
 * ライセンス有無・作成制限のロジックをまとめたインターフェース。
 *
 */
public interface LicenseChecker {
	
	/**
	 * ライセンスを持っていて購入数の範囲内のときはtrueを返します
	 */
	public boolean canCreate();
	
	/**
	 * ライセンスが作成制限のものであるかどうか
	 */
	public boolean hasLimit();
	
	/**
	 * 製品のライセンスを持っているかどうか。
	 */
	public boolean hasLicense();
	
	public int getLicenseNum();
	
	public int getEnableNum();
	
	/**
	 * ライセンスファイルに制限なしと書かれる可能性のあるワード
	 */
	public static enum NoLimitValue{
		unlimited,
		nolimit,
		unlimit;
		
		public static boolean contains(String value){
			return unlimited.equals(value) || nolimit.equals(value) || unlimit.equals(value);
		}
		
		/**
		 * Overloads rather than overrides Object.equals and matches the constant name exactly, so
		 * "Unlimited" is not recognised.
		 */
		public boolean equals(String value){
			return this.toString().equals(value);
		}
	}
}
