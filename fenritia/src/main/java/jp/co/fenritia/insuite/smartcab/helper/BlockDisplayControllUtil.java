/*
 * Converts a block's display views between a Set of FormBlock.DisplayView, a String array and a
 * comma-separated string, in both directions, through one shared instance. Strings are split on
 * commas and trimmed before being turned into views, and joined with ", " when written, so
 * getString output can be read back by getSet.
 */
package jp.co.fenritia.insuite.smartcab.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.smartcab.FormBlock;

import org.apache.commons.lang.StringUtils;

public class BlockDisplayControllUtil {
    public static BlockDisplayControllUtil singleton = new BlockDisplayControllUtil();
    
    private BlockDisplayControllUtil() {
    	// do nothing
    }
    public String[] getStringArray(Set<FormBlock.DisplayView> views) {
    	if (views == null) {
    		return new String[0];
    	}
        List<String> result = new ArrayList<String>();
        for (FormBlock.DisplayView view : views) {
        	result.add(view.toString());
        }
        String[] array = new String[result.size()];
        result.toArray(array);
        return array;
    }
    public String getString(Set<FormBlock.DisplayView> views) {
    	if (views == null) {
    		return "";
    	}
		StringBuilder result = new StringBuilder();
        for (FormBlock.DisplayView view : views) {
            result.append(view.toString());
            result.append(", ");
        }
        if (result.length() > 0) {
            // Cuts the trailing separator: views X and Y build "X, Y, " and return "X, Y". Order
            // follows the set's iteration order.
            return result.substring(0, result.lastIndexOf(", "));
        } else {
        	return "";
        }
    }
    public Set<FormBlock.DisplayView> getSet(String[] viewsArray) {
    	Set<FormBlock.DisplayView> set = new HashSet<FormBlock.DisplayView>();
    	if (viewsArray == null) {
    		return set;
    	}
    	for(String view:viewsArray) {
    		FormBlock.DisplayView dv = FormBlock.DisplayView.fromString(view);
    		// Conversion of each name is left to DisplayView.fromString; duplicate names collapse
    		// into one set entry.
    		set.add(dv);
    	}
    	return set;
    }
    public Set<FormBlock.DisplayView> getSet(String viewsString) {
		String[] viewsArray = getStringArray(viewsString);

		return getSet(viewsArray);
	}

	public String getString(String[] viewsArray) {
        if (viewsArray == null || viewsArray.length == 0) {
        	return "";
        }
		StringBuilder result = new StringBuilder();
        for (String view : viewsArray) {
            result.append(view);
            result.append(", ");
        }
        if (result.length() > 0) {
            return result.substring(0, result.lastIndexOf(", "));
        } else {
        	return "";
        }
    }
	
	public String[] getStringArray(String viewsString) {
		if ( viewsString == null || StringUtils.isEmpty(viewsString) ) {
			return new String[0];
		}
		// Example: " A , B,C" gives A, B and C; an empty piece such as in "A,,B" is kept as an
		// empty string, while trailing commas produce no pieces, since String.split drops trailing
		// empties.
		String[] array = viewsString.trim().split(",");
		List<String> result = new ArrayList<String>(array.length);
		for(String v:array) {
			result.add(StringUtils.trim(v));
		}
		return result.toArray(new String[0]);
	}
	

}
