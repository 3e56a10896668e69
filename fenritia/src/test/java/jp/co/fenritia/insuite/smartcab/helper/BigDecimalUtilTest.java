package jp.co.fenritia.insuite.smartcab.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Locale;

import org.junit.Test;

/**
 * Number input is read in the locale's format: the decimal separator is kept, and text with stray characters is
 * refused.
 */
public class BigDecimalUtilTest {

    @Test(expected = NumberFormatException.class)
    public void strayCharactersAreRefused() {
        BigDecimalUtil.convertObjectToBigDecimal("12abc");
    }

    @Test
    public void commaDecimalSeparatorIsKept() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(new BigDecimal("1.5"), BigDecimalUtil.convertObjectToBigDecimal("1,5"));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
