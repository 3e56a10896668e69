/*
 * Parses text such as "a=1,2;b=3" into an ordered list of entries: key a with values [1,2], then
 * key b with [3]. Entity serves as a plain mutable Map.Entry, and the one-argument form fixes the
 * delimiters to ";", "=" and ",".
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.system.utils.StringUtil;

public class KeyValueParser {
    
    public static List<Map.Entry<String, List<String>>>  getKeyValueList(String string, String delim, String keyDelim, String valueDelim) {
        String str = StringUtil.wtrim(string);
        // delim and valueDelim are regular expressions for String.split, so characters such as "|"
        // or "." need escaping. Trailing empty pieces are dropped.
        String[] pairs = str.split(delim);
        List<Map.Entry<String, List<String>>> keyValueList = new ArrayList<Map.Entry<String, List<String>>>();
        for (String pair : pairs) {
            int keyEndIndex = pair.indexOf(keyDelim);
            // Pairs lacking keyDelim, or with an empty key such as "=1", are skipped. Duplicate
            // keys stay as separate entries, in input order.
            if (keyEndIndex > 0) {
                String key = pair.substring(0, keyEndIndex);
                List<String> valueList = new ArrayList<String>();
                if (keyEndIndex < pair.length()) {
                    // "a=" yields the value list [""], because splitting an empty string gives one
                    // empty element.
                    String[] values = pair.substring(keyEndIndex + 1).split(valueDelim);
                    for (String value : values) {
                        valueList.add(value);
                    }
                } else {
                    valueList.add("");
                }
                keyValueList.add( new Entity(key, valueList));
            }
        }
        return keyValueList;
    }
	
    public static List<Map.Entry<String, List<String>>>  getKeyValueList(String string) {
        return getKeyValueList(string, ";", "=", ",");
    }

    static class Entity implements Map.Entry<String, List<String>> {
        String key;
        List<String> value;
        Entity(String key, List<String> value) {
            this.key = key;
            this.value = value;
        }
        
        @Override
        public String getKey() {
            return key;
        }
        @Override
        public List<String> getValue() {
            return value;
        }
        @Override
        public List<String> setValue(List<String> value) {
            List<String> orgValue = this.value;
            this.value = value;
            return orgValue;
        }    
    }
    
}
