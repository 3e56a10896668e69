package jp.co.fenritia.insuite.smartcab.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.TimeZone;

import org.junit.Test;

/**
 * A date as DateDataDAO loads it from the database (fromParam1, in GMT): it is not empty, and its time reads in the
 * display zone.
 */
public class DateDataTest {

    @Test
    public void storedDateIsNotEmpty() throws Exception {
        DateData data = new DateData();
        data.setDisplayMode(DateItem.MODE_YMDHMS);
        data.setDisplayTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        data.fromParam1("2020-05-06 09:30:00");

        assertFalse(data.isEmpty());
        assertEquals(18, data.getHour());
        assertEquals(30, data.getMinutes());
    }
}
