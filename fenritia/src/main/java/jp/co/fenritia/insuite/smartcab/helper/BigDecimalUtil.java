/*
 * Converts user-entered values to BigDecimal, compares BigDecimals by value, and rejects numeric
 * text in exponent form. Text is converted to half-width, parsed with the request locale's number
 * format, and falls back to the BigDecimal string constructor when locale parsing does not consume
 * the whole string. The exponent check reads a system-default setting once and caches it in a
 * shared static field.
 */
package jp.co.fenritia.insuite.smartcab.helper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.KanaConverter;

import org.apache.commons.lang.StringUtils;

public class BigDecimalUtil {

    /**
     * Null means the setting has not been read yet; once set it is never reset, so later changes
     * to the setting are not seen here.
     */
    private static volatile Boolean doExponentCheck = null;
    
    public static BigDecimal convertObjectToBigDecimal(Object object) throws NumberFormatException {
        BigDecimal value = null;
        if (object == null) {
            value = null;
            
        } else if (object instanceof BigDecimal) {
            value = (BigDecimal)object;
            
        } else {
            String str = object.toString();
            str = StringUtils.stripToNull(str); // 前後のwhitespaceは無視する
            // 数字キーパッド入力などは、半角呼び出しでも全角で入ってくる。
            // BigDescimalは全角入力をサポートしていないので、半角に変換する。
            str = KanaConverter.hankakuConvert(str);
            if (str != null) {
                NumberFormat numberFormat;
                try {
                    numberFormat = NumberFormat.getNumberInstance(SessionValidator.getRequestLocale());
                } catch (Exception e) {
                    // If the request locale cannot be obtained, the JVM default locale's format is
                    // used instead.
                    numberFormat = NumberFormat.getNumberInstance();
                }
                try {
                    if (numberFormat instanceof DecimalFormat) {
                        ((DecimalFormat) numberFormat).setParseBigDecimal(true);
                    }
                    ParsePosition pos = new ParsePosition(0);
                    Number num = numberFormat.parse(str, pos);
                    // Parsing must consume the whole string. Example: "12abc" stops at index 2,
                    // the exception is swallowed below, and the constructor fallback then throws
                    // NumberFormatException for the text.
                    if (num == null || pos.getIndex() != str.length()) {
                        throw new ParseException(str, pos.getErrorIndex());
                    }
                    // For a result that is neither Long nor BigDecimal, the parsed number is
                    // discarded. The commas are stripped and the text goes to the constructor,
                    // which keeps the exact decimal text instead of a binary double.
                    if (num instanceof BigDecimal) {
                        value = (BigDecimal)num;
                    } else if (num instanceof Long) {
                        value = BigDecimal.valueOf(num.longValue());
                    } else {
                        // Long でも BigDecimal でもなかったら、カンマを除去
                        str = str.replaceAll(",", "");
                    }
                    
                } catch (ParseException e) {
                    // do nothing
                }
            }
            
            if (value == null) {
                // Reached after a failed or non-Long parse; the constructor throws
                // NumberFormatException for text it cannot read, which is how bad input reaches
                // the caller.
                value = str != null ? new BigDecimal(str) : null;
            }
            
            // Example: a value of 1E+3 (scale -3) becomes 1000 with scale 0, so later string
            // output has no exponent.
            if (value != null) {
                // 指数表現で値が返されてくる場合のケア
                value = new BigDecimal(value.toPlainString());
            }
        }
        
        return value;
    }

    /**
     * BigDecimalの値の比較
     * BigDecimalの値の比較では、これを使うようにする。
     */
    public static boolean valueEquals(BigDecimal a, BigDecimal b) {
        // Identical references, including two nulls, are equal; compareTo ignores scale, so 1.0
        // and 1.00 compare equal where equals would not.
        if (a == b) {
            return true;
        } else if (a == null || b == null) {
            return false;
        } else {
            return a.compareTo(b) == 0;
        }
    }

    /**
     * 指数表現の数値が含まれているか判定する。
     * ユーザ設定で機能を停止させることが可能なため、
     * 設定ファイルに
     *   system.number-input.check-exponent=[true|false]
     * というキーを持つ。
     * @param numStr 指数表現をチェックする数値文字列
     */
    public static void checkNotContainsExponent(String numStr) {
        if (doExponentCheck == null) {
            synchronized (BigDecimalUtil.class) {
                // Double-checked locking: the volatile field lets threads skip the lock once
                // loaded, and the second test stops two threads from both reading the
                // configuration; a missing key defaults to true.
                if (doExponentCheck == null) {
                    Configuration sysDefault = Application.getHibikiApplication().getSystemDefault();
                    doExponentCheck = sysDefault.defaultBoolean("system.number-input.check-exponent", true);
                }
            }
        }
        
        if (!doExponentCheck) {
            return;
        }
 
        // Any e or E rejects the text, e.g. "1e5" or "2E-3"; a null string contains nothing and
        // passes.
        if (StringUtils.containsIgnoreCase(numStr, "e")) {
            throw new NumberFormatException(numStr);
        }
    }

}
