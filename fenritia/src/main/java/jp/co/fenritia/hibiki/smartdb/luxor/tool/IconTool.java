/*
 * Maps file extensions to icon entries and builds icon paths, and separately rewrites one image
 * path inside HTML. A static initializer fills one shared map at class load from comma-separated
 * extension lists, each list sharing one IconEntry. Lookups lowercase the extension and fall back
 * to the "unknown" entry. Two helpers generate long extension lists instead of spelling them out.
 * fixImageURL does not use the map and leaves URL building to ImageUtil.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.tool;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import jp.co.fenritia.insuite.system.utils.ImageUtil;

import org.apache.commons.lang.StringUtils;

public class IconTool {

    /**
     * Key of the fallback entry; it must stay registered in initFileIconMap, or getIconEntry
     * returns null for unknown extensions and getIconName throws a NullPointerException.
     */
    private static final String DEFAULT_FILE_ICON_KEY = "unknown";

    /**
     * Keys are lowercase extensions without the dot, and several keys may share one IconEntry
     * instance; the map is filled only during class initialization and is only read afterwards.
     */
    private static final Map<String, IconEntry> iconMap =
            new HashMap<String, IconEntry>();

    static {
        initFileIconMap();
    }

    /**
     * ファイルアイコン情報を初期化します。
     */
    private static synchronized void initFileIconMap() {
    	// Registering a key again replaces the earlier entry, so docx, xlsx and pptx take their
    	// entries from the last three calls, which name the same icon files as before.
    	registerIconMapEntry("unknown", "search_object_unknown", "unknown");
        registerIconMapEntry("ai", "search_object_ai", "ai");
        registerIconMapEntry("aif,aiff", "search_object_aif", "aif");
        registerIconMapEntry("avi", "search_object_avi", "avi");
        registerIconMapEntry("csv", "search_object_csv", "csv");
        registerIconMapEntry("dcr", "search_object_dcr", "dcr");
        registerIconMapEntry("dir", "search_object_dir", "dir");
        registerIconMapEntry("doc,dot,docx", "search_object_doc", "doc");
        registerIconMapEntry("fla", "search_object_fla", "fla");
        registerIconMapEntry("html,htm", "search_object_html", "html");
        registerIconMapEntry("gif", "search_object_img", "gif");
        registerIconMapEntry("jpg,jpeg", "search_object_img", "jpg");
        registerIconMapEntry("pjpeg,pjpg,rle,png", "search_object_img", "png");
        registerIconMapEntry("bmp", "search_object_img", "bmp");
        // getJHDFileType yields 37 keys, jha to jhz, jh0 to jh9 and jh_, all sharing the jhd icon.
        registerIconMapEntry(getJHDFileType(), "search_object_jhd", "jhd");
        // getJTDFileType yields 16 keys such as jtd, jttw, jfd and jxtw, all sharing the jtd icon.
        registerIconMapEntry(getJTDFileType(), "search_object_jtd", "jtd");
        registerIconMapEntry("mid,midi", "search_object_mid", "mid");
        registerIconMapEntry("mov", "search_object_mov", "mov");
        registerIconMapEntry("mpg,mpeg,asf", "search_object_mpg", "mpg");
        registerIconMapEntry("pdf", "search_object_pdf", "pdf");
        registerIconMapEntry("ppt,pot,pptx", "search_object_ppt", "ppt");
        registerIconMapEntry("psd,pdd,psa", "search_object_psd", "psd");
        registerIconMapEntry("sbd", "search_object_sbd", "sbd");
        registerIconMapEntry("swf", "search_object_swf", "swf");
        registerIconMapEntry("tif,tiff", "search_object_tif", "tif");
        registerIconMapEntry("txt,text", "search_object_txt", "txt");
        registerIconMapEntry("wav,wave", "search_object_wav", "wav");
        registerIconMapEntry("xbd", "search_object_xbd", "xbd");
        registerIconMapEntry("xdw", "search_object_xdw", "xdw");
        registerIconMapEntry("xls,xlsx,xlt", "search_object_xls", "xls");
        registerIconMapEntry("xml", "search_object_xml", "xml");
        registerIconMapEntry("zip,gz,tar,lha,lzh,tgz", "search_object_zip", "zip");
        registerIconMapEntry("docx,docm", "search_object_doc", "doc");
        registerIconMapEntry("xlsb,xlsx,xlsm", "search_object_xls", "xls");
        registerIconMapEntry("pptx,pptm,pps,ppsx,ppsm", "search_object_ppt", "ppt");
    }

    /**
     * アイコン情報を登録します。
     *
     * @param keystr キーとして登録する拡張子を “,” 区切りで入力します。
     * @param filename アイコンのファイル名を入力します。
     */
    private static void registerIconMapEntry(
            String keystr, String filename, String filetype) {
        // Every key in the list shares this one entry object; tokens are trimmed and blank ones
        // skipped, so " doc, ,dot" registers doc and dot.
        IconEntry entry = new IconEntry(filename, filetype);
        StringTokenizer st = new StringTokenizer(keystr, ",");
        while (st.hasMoreTokens()) {
            String key = StringUtils.stripToNull(st.nextToken());
            if (key != null) {
                iconMap.put(key, entry);
            }
        }
    }

    static class IconEntry {
        private final String filename;
        private final String filetype;
        public IconEntry(String filename, String filetype) {
            this.filename = filename;
            this.filetype = filetype;
        }
        public String getFilename() {
            return filename;
        }
        public String getFiletype() {
            return filetype;
        }
    }

    /**
     * ドキュメント拡張子のアイコンファイル名を取得します。
     * <p/>
     * 指定拡張子に該当するアイコンファイル名を "brd/luxor/" 付きで返します。
     * 該当アイコンが登録されていない場合は、”unknown” のアイコンファイル名を返します。
     *
     * @param ext 拡張子を入力します。”test.doc” の場合、”doc” を入力します。
     */
    public static String getIconName(String ext) {
        // Example: "DOC" is lowercased to "doc" and gives "brd/luxor/search_object_doc", while
        // "xyz" or null gives "brd/luxor/search_object_unknown".
        return "brd/luxor/" + getIconEntry(ext).getFilename();
    }

    private static IconEntry getIconEntry(String ext) {
        // StringUtils.lowerCase returns null for null input, and no null key is ever stored, so a
        // null extension falls through to the default entry.
        IconEntry entry = iconMap.get(StringUtils.lowerCase(ext));
        if (entry == null) {
            entry = iconMap.get(DEFAULT_FILE_ICON_KEY);
        }
        return entry;
    }
	/**
	 * 画像ファイルパスのURLを修正します。
	 *
	 * @param html HTMLを入力します。
	 * @return HTMLを返します。
	 */
	public static String fixImageURL(String html, Boolean isIE6) {
		// Only the first "images/" is rewritten; the prefix is kept, and everything after the
		// seven-character marker, including any later HTML, is passed to ImageUtil.imageURL.
		int pre = html.indexOf("images/");
		if (pre == -1) {
			return html;
		}

		return html.substring(0, pre)
				+ imageURL(html.substring(pre + 7));
	}

	private static String imageURL(String baseName) {
		return ImageUtil.imageURL(baseName);
	}

    private static String getJHDFileType() {
        StringBuffer result = new StringBuffer();

        // a-z
        for (char i = 'a'; i < '{'; i++) {
            if (i == 'a') {
                result.append("jh" + i);
            } else {
                result.append("," + "jh" + i);
            }
        }
        // 0-9
        for (char i = '0'; i < ':'; i++) {
            result.append("," + "jh" + i);
        }
        // jh_
        result.append(",jh_");

        return result.toString();
    }
    private static String getJTDFileType() {
        String secondLetter[] = {"t", "f", "v", "b", "u", "a", "s", "x"};
        String lastLetter[] = {"d", "tw"};
        StringBuffer result = new StringBuffer();

        // Each second letter is paired with both endings in order, giving jtd,jttw,jfd,jftw and so
        // on up to jxtw; only the very first pair has no leading comma.
        for (int i = 0; i < secondLetter.length; i++) {
            for (int j = 0; j < lastLetter.length; j++) {
                if (i == 0 && j == 0) {
                    result.append("j" + secondLetter[i] + lastLetter[j]);
                } else {
                    result.append("," + "j" + secondLetter[i] + lastLetter[j]);
                }
            }
        }
        return result.toString();
    }
}
