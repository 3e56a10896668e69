package jp.co.fenritia.hibiki.api.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 型変換クラス<br>
 */
public class HbkTypeConverter {

    /** ロガー */
    private static Log log = LogFactory.getLog(HbkTypeConverter.class);

    /**
     * T型の配列を同型のリストに変換します。<br>
     * @param <T> 型
     * @param values 値
     * @return リスト
     */
    public static <T> List<T> convertArrayToList(T[] values) {
        List<T> list = new ArrayList<T>();
        // values must not be null; elements, including nulls, are copied in order.
        for (T value : values) {
            list.add(value);
        }
        return list;
    }

    /**
     * 文字の数値配列をLong型のリストに変換します。<br>
     * 変換中に異常が発生した場合内容を出力しHbkApiIncorrectUseExceptionを発行します。<br>
     * @param values Long変換可能な文字の配列
     * @return Long型リスト
     */
    public static List<Long> convertStringArrayToLongList(String[] values) {
        return convertStringArrayToNumberList(values, new LongNumberConverter());
    }

    /**
     * 文字列を数値型に変換します。<br>
     * @param str 文字列
     * @return 数値型
     */
    public static Long convertStringToLong(String str) {
        // A null or bad string, such as "1.5" or " 12", becomes HbkApiIncorrectUseException.
        return convertStringToNumber(str, new LongNumberConverter());
    }

    /**
     * 文字列を数値型に変換します。<br>
     * @param str 文字列
     * @return 数値型
     */
    public static BigDecimal convertStringToBigDecimal(String str) {
        // Only NumberFormatException is wrapped; BigDecimal with a null string throws
        // NullPointerException, which passes through.
        return convertStringToNumber(str, new BigDecimalNumberConverter());
    }

    /**
     * 文字列を数値型に変換します。<br>
     * @param <T> 数値型
     * @param str 文字列
     * @param converter 数値型に変換するクラス
     * @return 数値型
     */
    private static <T extends Number> T convertStringToNumber(String str,
            NumberConverter<T> converter) {
        try {
            T result = converter.convert(str);
            return result;
        } catch (NumberFormatException e) {
            // The exception is logged at WARN before it is thrown, so callers receive it already
            // logged.
            HbkApiIncorrectUseException t = new HbkApiIncorrectUseException(
                    "err.HbkTypeConverter.CannotConvertNumber", "HbkApiCom", str,
                    e.getMessage());
            log.warn(t.getMessage(), t);
            throw t;
        }
    }

    /**
     * 型が設定されていない数値の配列を数値型のリストに変換します。<br>
     * @param <T> 数値型
     * @param values 文字列の配列
     * @param converter 数値型に変換するクラス 
     * @return T型のリスト
     */
    public static <T extends Number> List<T> convertStringArrayToNumberList(String[] values,
            NumberConverter<T> converter) {
        List<T> list = new ArrayList<T>();
        // The first unconvertible element aborts the whole conversion, and no partial list is
        // returned.
        for (String str : values) {
            T l = convertStringToNumber(str, converter);
            list.add(l);
        }
        return list;
    }

    /**
     * 文字列をLong型<br>
     */
    private static class LongNumberConverter implements NumberConverter<Long> {
        /**
         * 文字列から型に変換します。<br>
         */
        @Override
        public Long convert(String str) {
            // An optional sign is accepted: "-42" gives -42. Decimals and surrounding spaces fail.
            return Long.valueOf(str);
        }
    }

    /**
     * 文字列をBigDecimal型<br>
     */
    private static class BigDecimalNumberConverter implements NumberConverter<BigDecimal> {
        /**
         * 文字列から型に変換します。<br>
         */
        @Override
        public BigDecimal convert(String str) {
            // The scale is kept: "1.50" has scale 2, and "1E3" is accepted.
            return new BigDecimal(str);
        }
    }

    /**
     * 文字列から型に変換します。<br>
     * @param <T> 数値型
     */
    private interface NumberConverter<T> {
        /**
         * 文字列から型に変換します。<br>
         * @param str 文字列
         * @return 型
         */
        T convert(String str);
    }
}
