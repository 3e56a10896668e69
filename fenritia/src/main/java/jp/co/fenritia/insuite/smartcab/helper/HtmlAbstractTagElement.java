package jp.co.fenritia.insuite.smartcab.helper;

import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Base for HTML tag builders. Holds the common attributes and writes escaped, quoted attribute
 * text.
 */
public abstract class HtmlAbstractTagElement {
	
	/*
	 *  constant fields for escaping html literal 
	 */
	protected enum LiteralType {
		SCRIPT, 
		XML, 
		JAVA, 
		SQL, 
		TEXT, 
		TEXT_OR_SCRIPT
	}
	
	/* 
	 *  constant characters for html tag string
	 */
	protected static final char SPACE        = ' ';
	protected static final char EQUAL        = '=';
	protected static final char DOUBLE_QUOTE = '"';
	protected static final char SINGLE_QUOTE = '\'';
	protected static final char NEWLINE      = '\n';

	
	/* 
	 *  fields for HTML tag element
	 */
	protected String id;
	protected String name;
	private   String css_class;
	private   String style;
	
	
	public HtmlAbstractTagElement() {
		super();
	}
	

	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getCSSClass() {
		return css_class;
	}


	public HtmlAbstractTagElement setCSSClass(String css_class) {
		this.css_class = css_class;
		return this;
	}


	public String getStyle() {
		return style;
	}


	public HtmlAbstractTagElement setStyle(String style) {
		this.style = style;
		return this;
	}

	
	/**
	 * html element should implements this method 
	 * as large string with evaluated tag attributes and elements,
	 * @see java.lang.Object#toString()
	 */
	@Override
	public abstract String toString();

	
	/**
	 * puts html tag attribute format to StringBuilder.
	 * @param sb
	 * @param key       attribute name 
	 * @param val       attribute value
	 */
	protected void appendTagAttribute(StringBuilder sb, String key, String val) {
		appendTagAttribute(sb, key, val, LiteralType.TEXT);
	}
	
	/**
	 * escapes {@code val} using escape method specified with {@code type}.
	 * and appends ' key="{escaped_val}"'
	 * @param sb      StringBuilder the attribute is appended to
	 * @param key     key string (first string part of html attribute format. 'key=val')    
	 * @param val     val string (last string part of html attribute format. 'key=val')
	 * @param type    LiteralType for escaping val string before stored to StringBuilder {@code sb}
	 */
	protected void appendTagAttribute(StringBuilder sb, String key, String val, LiteralType type) {
		// A null or empty value omits the attribute completely, leading space included.
		if (StringUtils.isNotEmpty(val)) {
			String escaped = escapeLiteral(val, type);
			sb.append(SPACE).append(key).append(EQUAL).append(quoteString(escaped));
		}
	}
	
	/**
	 * escaping literal string 
	 * @param str   literal string
	 * @param type  hints for escaping method. 
	 * @return      escaped literal string.
	 */
	private String escapeLiteral(String str, LiteralType type) {
		// A null type makes the switch throw NullPointerException.
		String escaped = null;
		switch (type) {
		case SCRIPT:
			escaped = StringFormatter.escapeJSString(str);
			break;
		case XML:
			escaped = StringFormatter.escapeXml(str);
			break;
		case JAVA:
			escaped = StringEscapeUtils.escapeJava(str);
			break;
		case SQL:
			escaped = StringEscapeUtils.escapeSql(str);
			break;
		case TEXT_OR_SCRIPT:
			// Only escaped when both quote kinds occur, because quoteString can wrap anything else
			// in a quote the value lacks.
			if (StringUtils.contains(str, SINGLE_QUOTE) && StringUtils.contains(str, DOUBLE_QUOTE)) {
				escaped = StringFormatter.escapeJSString(str);
			} else {
				escaped = str;
			}
			break;
		// The value goes in unchanged; only the quote choice in quoteString keeps it within the
		// attribute.
		case TEXT: // through
		default:
			escaped = str;
			break;
		}
		return escaped;
	}
	
	/**
	 * quoting string 
	 * 
	 * @param str 
	 * @return
	 */
	private String quoteString(String str) {
		StringBuilder sb = new StringBuilder();
		
		// Double quotes by default. Single quotes if the value has a double quote: a "b" becomes
		// 'a "b"'. XML escaping is used only when both kinds are present.
		if (!StringUtils.contains(str, DOUBLE_QUOTE)) {
			sb.append(DOUBLE_QUOTE).append(str).append(DOUBLE_QUOTE);
		} else if (!StringUtils.contains(str, SINGLE_QUOTE)) {
			sb.append(SINGLE_QUOTE).append(str).append(SINGLE_QUOTE);
		} else {
			sb.append(SINGLE_QUOTE).append(escapeLiteral(str, LiteralType.XML)).append(SINGLE_QUOTE);
		}
		
		return sb.toString();
	}
	
	/**
	 * object must be non-null. The begin marker has no leading newline; the end marker starts with
	 * one.
	 */
	public void addJavaClassBeginComment(StringBuilder sb, Object object) {
		sb.append("<!-- [begin] ")
	      .append(object.getClass().getName())
	      .append(" generated snippet -->");
	}
	
	public void addJavaClassEndComment(StringBuilder sb, Object object) {
		sb.append(NEWLINE)
	      .append("<!-- [end] ")
		  .append(object.getClass().getName())
		  .append(" generated snippet -->");
	}
	
}
