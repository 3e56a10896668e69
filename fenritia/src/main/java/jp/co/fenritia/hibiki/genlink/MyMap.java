package jp.co.fenritia.hibiki.genlink;

import java.util.HashMap;

/**
 * MyMap is a HashMap&lt;String, String&gt; with builder pattern for easier
 * processing.
 * 
 */
class MyMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * Returns this so puts can be chained; a repeated key keeps the last value.
     */
    public MyMap add(String k, String v) {
        put(k, v);
        return this;
    }

}
