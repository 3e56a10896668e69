/*
 * Collects the names of client-side modules a page needs and renders an HTML script block that
 * loads them through DUI.Importer. The use* methods add names to a set, so duplicates collapse and
 * output order follows set iteration rather than call order. Both printImportSentences forms write
 * each name quoted and comma-separated. The HtmlTool form takes the base path and debug flag from
 * the tool and appends postImport callback output after the script element.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.system.velocity.HtmlTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DUITool {
	private static Log log = LogFactory.getLog(DUITool.class);

	public static DUITool create(){
		return new DUITool();
	}

	private DUITool(){}

	/**
	 * importの際に追加の命令を出す場合に使ってください
	 */
	private List<Callback> postImport = new ArrayList<Callback>();

	private Set<String> requires = new HashSet<String>();

	/**
	 * This form mutates requires by renaming three entries to older importer names, so any later
	 * rendering also sees the old names. Its debug flag follows the logger's debug level.
	 */
	@Deprecated
	public String printImportSentences(){
		StringBuilder b = new StringBuilder();
		appendScript(b,"js/DUI-1.0/DUIImporter.js");

		b.append("<script>\n");
		b.append("var dui_importer = new DUI.Importer(\n[");

		// 新しい名前を旧importerの名前に置き換える
		Map<String, String> new2old = new HashMap<String, String>();
		new2old.put("DA_ACCOUNT_COMBOBOX", "DAACCOUNT_COMBOBOX");
		new2old.put("DWR_PROXY", "DWRPROXY");
		new2old.put("DA_GRID", "DAGRID");

		for(Map.Entry<String,String>entry:new2old.entrySet()){
			// remove returns true only when the new name was requested, so an old name is added
			// only for modules actually in use.
			if(requires.remove(entry.getKey())){
				requires.add(entry.getValue());
			}
		}

		// isFirst puts a comma before every name except the first, giving for example "A","B".
		boolean isFirst = true;
		for(String req:requires){
			if(!isFirst){
				b.append(",");
			}else{
				isFirst = false;
			}
			b.append("\""+req+"\"");
		}
		b.append("],{");
		if(log.isDebugEnabled()){
			b.append("isDebug:true");
		}else{
			b.append("isDebug:false");
		}
		b.append("}); dui_importer.importAll();\n");

		b.append("</script>\n");
		return b.toString();
	}

	public String printImportSentences(HtmlTool htmlTool){
		StringBuilder b = new StringBuilder();
		b.append(htmlTool.script(htmlTool.getDuiBase()+ "/ext.ux/DUIImporter.js"));

		b.append("<script>\n");
		b.append("DUI.BASE = \"");
		b.append(htmlTool.getDuiBase());
		b.append("\";\n");
		b.append("new DUI.Importer([");
		boolean isFirst = true;
		for(String req:requires){
			if(!isFirst){
				b.append(",");
			}else{
				isFirst = false;
			}
			b.append("\""+req+"\"");
		}
		b.append("],{");
		b.append("isDebug:");
		b.append(htmlTool.isDebug()?"true":"false");
		b.append(",duiBase:\"");
		b.append(htmlTool.getDuiBase());
		b.append("\"");
		b.append("}).importAll();\n");

		b.append("</script>\n");
		// Callbacks run in list order, after the closing script tag, and write into the same
		// builder.
		for(Callback cb:postImport){
			cb.append(b, htmlTool);
		}
		return b.toString();
	}

	private void appendScript(StringBuilder b , String src){
		b.append("<script src=\""+src+"\"></script>\n");
	}

	@SuppressWarnings("unused")
	private void appendStyleSheet(StringBuilder b , String src){
		b.append("<link rel=\"stylesheet\" type=\"text/css\" href=\""+src+"\" />\n");
	}

	public void useExtJS(){
		requires.add("EXTJS_ALL");
	}
	public void useDAAccountComboBox(){
		requires.add("DA_ACCOUNT_COMBOBOX");
	}
	public void useDAIncrementalBox(){
		requires.add("DA_INCREMENTAL_BOX");
	}
	public void useDWRClass(String jsClassName){
		// The prefix and class name form one set entry, so useDWRClass("Foo") adds "DWR,Foo" and
		// each class is listed separately.
		requires.add("DWR,"+jsClassName);
	}
	public void useDAGrid(){
		requires.add("DA_GRID");
	}
	public void useDAMultiCombobox(){
		requires.add("DA_MULTI_COMBOBOX");
	}
	public void useDUIRenderer(){
		requires.add("DUI_RENDERER");
	}

	private interface Callback{
		public void append(StringBuilder b,HtmlTool htmlTool);
	}
}
