package jp.co.fenritia.hibiki.api.common;

import java.util.List;

/**
 * テキスト設定ファイル<br>
 * xmlファイルの設定を扱います。<br>
 */
public interface HbkXmlConfig {

    /**
     * 文字列を取得します<br>
     * 指定した設定名を持つ文字列がない場合は空文字列を戻します。<br>
     * @param name 設定名
     * @return 文字列
     */
    String getString(String name);

    /**
     * 整数値を取得します。<br>
     * 指定した設定名を持つ文字列がない場合は例外をスローします。<br>
     * @param name 設定名
     * @return 整数値
     * @throws NumberFormatException 変換に失敗すれば例外を投げます。
     */
    int getInt(String name) throws NumberFormatException;

    /**
     * 利用可能ならtrue<br>
     * @param name 設定名
     * @return 利用可能ならtrue
     */
    boolean getBoolean(String name);

    /**
     * 整数値を取得します。<br>
     * 指定した設定名を持つ文字列がない場合は例外をスローします。<br>
     * @param name 設定名
     * @return 整数値
     * @throws NumberFormatException 変換に失敗すれば例外を投げます。
     */
    long getLong(String name) throws NumberFormatException;

    /**
     * 文字列
     * 文字列を取得します<br>
     * @param name 設定名
     * @param def 取得できない場合の初期値
     * @return 文字列
     */
    String getString(String name, String def);

    /**
     * 整数値を取得します。<br>
     * @param name 設定名
     * @param def 取得できない場合の初期値
     * @return 整数値
     */
    int getInt(String name, int def);

    /**
     * 利用可能ならtrue<br>
     * @param name 設定名
     * @param def 取得できない場合の初期値
     * @return 利用可能ならtrue
     */
    boolean getBoolean(String name, boolean def);

    /**
     * 整数値を取得します。<br>
     * @param name 設定名
     * @param def 取得できない場合の初期値
     * @return 整数値
     */
    long getLong(String name, long def);

    /**
     * 設定名の全リストを取得します。<br>
     * @return リスト
     */
    List<String> getNames();

    /**
     * 設定繰り返しの数を取得します。<br>
     * 構成ファイルに同じ名前の設定を記述することにより、繰り返し設定を作成できます。<br>
     * @param name 設定名
     * @return 設定繰り返しの数
     */
    int getNameSize(String name);
}
