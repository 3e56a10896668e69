/*
 * Lists the clear targets through one shared instance held in the static singleton field, since
 * the constructor is private.
 */
package jp.co.fenritia.hibiki.smartdb.editform.column.propertyclear;

import java.util.ArrayList;
import java.util.List;

public class PropertyClearUtil {

    public static PropertyClearUtil singleton = new PropertyClearUtil();

    private PropertyClearUtil() {
    }

    /**
     * 自動クリア項目の壱覧を返す。
     */
    public List<PropertyClearSettings.ClearTarget> getAllPropertyClearSettings(){
        // Builds a fresh list on each call, in enum declaration order: size, style, color.
        List<PropertyClearSettings.ClearTarget> result = new ArrayList<PropertyClearSettings.ClearTarget>();
        for ( PropertyClearSettings.ClearTarget v : PropertyClearSettings.ClearTarget.values())
            result.add( v );
        return result;
    }
}
