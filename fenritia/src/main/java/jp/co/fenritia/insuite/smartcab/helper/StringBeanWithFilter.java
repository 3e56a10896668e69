/*
 * Extends htmlparser's StringBean so that text nodes whose trimmed text matches a registered
 * regular expression are dropped before extraction. Patterns are kept in a list: addFilterPattern
 * appends, both setFilterPattern overloads replace the list, and null patterns are ignored.
 */
package jp.co.fenritia.insuite.smartcab.helper;

import java.util.ArrayList;
import java.util.List;

import org.htmlparser.Text;
import org.htmlparser.beans.StringBean;

/** A StringBean implementation with filtering function.
 * StringBeanにフィルタ機能を追加する
 */
public class StringBeanWithFilter extends StringBean {
	private static final long serialVersionUID = 2850726036291328142L;
	/**
	 * Matches a whole string that begins with "<?" and ends with "/>".
	 */
	public static final String MS_OFFICE_XML_TAG_PATTERN = "^<\\?.*\\/>$";
	
	private final List<String> patterns = new ArrayList<String>();
	
	public void addFilterPattern(String regex) {
		if (regex != null) {
			patterns.add(regex);
		}
	}
	public void setFilterPattern(String regex) {
		patterns.clear();
		if (regex != null) {
			patterns.add(regex);
		}
	}
	public void setFilterPattern(String[] regexs) {
		patterns.clear();
		if (regexs != null) {
			for(String regex : regexs) {
				this.addFilterPattern(regex);
			}
		}
	}
	
	@Override
	public void visitStringNode(Text string) {
		boolean filtered = false;
		String str = string.getText().trim();
		for(String regex : patterns) {
			// String.matches requires the entire trimmed text to match, not just a part, and it
			// compiles the pattern on each call.
			if (str.matches(regex)) {
				filtered = true;
				break;
			}
		}
		if (!filtered) {
			// Only nodes that no pattern matched reach the parent's text collection.
			super.visitStringNode(string);
		}
	}

}
