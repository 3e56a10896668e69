/*
 * Shared helpers for the REST v1 resources. They read a single value from Jersey parameter maps,
 * pick the SmartdbAPI instance, move attachment bytes in and out of files, parse date strings by
 * their length, and read the authority-check setting. All methods are static and independent of
 * each other; the only shared state is the set of immutable Joda formatters that parseDate uses.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.items.FileAttachment;
import jp.co.fenritia.hibiki.smartdb.api.service.items.FileAttachmentImpl;
import jp.co.fenritia.insuite.system.Application;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * 各RESTインターフェース実装クラスで共通的に使用する処理を定義したクラス。
 */
public class APIUtil {
	
	/**
	 * jersey で取得した QueryParams や PathParams から、値を１つ取得する。
	 * Key が存在しない場合や、値が無い場合は、デフォルト値を設定する。
	 * ２つ以上の値を持つ場合は、先頭の値とする。
	 * 
	 * @param param QueryParams or PathParams
	 * @param key キー値
	 * @param default_value デフォルト値
	 * @return String 値
	 */
	public static String getSingle (MultivaluedMap<String, String> param, String key, String default_value){
		// Example: for {a=[x,y]} and key a the result is x. A missing key, an empty list or a null
		// first element all return default_value.
		List<String> values = param.get(key);
		if (values == null) return default_value;
		if (values.size() == 0) return default_value;
		if (values.get(0) == null) return default_value;
		return values.get(0);
	}

	/**
	 * 利用すべき SmartdbAPI インスタンスを取得する。
	 * サーバー内処理実行時と、クライアントから呼び出された場合、それぞれに対応する SmartdbAPI インスタンスを返す。
	 * @return API
	 */
	public static SmartdbAPI getAPI (){
		SmartdbAPI api = null;
		
		// まず ServerSmartdbAPIを取得してみる
		try{
			// A failure to get the server API is swallowed and the standalone API is tried next.
			// Only a failure of that second attempt reaches the caller, as a RuntimeException.
			api = SmartdbAPI.getServerSmartdbAPI();
		}catch (Exception e){
		}
		if (api != null) return api;
		
		// ダメなときは StandaloneSmartdbAPIを取得
		try{
			api = SmartdbAPI.getStandaloneSmartdbAPI();
		}catch (Exception e){
			throw new RuntimeException (e);
		}
		return api;
	}
	
	/**
	 * 添付ファイルからデータを取得
	 * @param file APIが公開するwrapper
	 * @return バイナリ
	 */
	public static byte[] getBinary(FileAttachment file) throws IOException {
		if (file == null) {
			return null;
		}
		
		InputStream fi = file.openFile();
		try {
			// The buffer size comes from getSize(). If the stream ends early, the unread tail
			// stays zero and the array is still returned at full length.
			byte[] indata = new byte[(int)file.getSize()];
			// 1回のreadで全て読めるとは限らないため、埋まるか終端まで読む
			int offset = 0;
			while (offset < indata.length) {
				int len = fi.read(indata, offset, indata.length - offset);
				if (len < 0) {
					break;
				}
				offset += len;
			}
			return indata;
		} finally {
			fi.close();
		}
	}
	
	/**
	 * 添付ファイルにバイナリを設定
	 * @param name
	 * @param data
	 * @return
	 * @throws IOException
	 */
	public static FileAttachment putBinary(String name, byte[] data) throws IOException {
		// The bytes are written to a new temp file and its path is handed to FileAttachmentImpl.
		// The stream is closed even if the write fails.
		File tempFile = File.createTempFile("restapi_temp_", null);
		OutputStream os = new FileOutputStream(tempFile);
		try {
			os.write(data);
		} finally {
			os.close();
		}
		return new FileAttachmentImpl(name, tempFile.getPath());
	}

	// 文字列長で書式を判別する
	private static final DateTimeFormatter FORMAT_HH_MM = DateTimeFormat.forPattern("HH:mm");
	private static final DateTimeFormatter FORMAT_YYYY_MM = DateTimeFormat.forPattern("yyyy-MM");
	private static final DateTimeFormatter FORMAT_HH_MM_SS = DateTimeFormat.forPattern("HH:mm:ss");
	private static final DateTimeFormatter FORMAT_YYYY_MM_DD = DateTimeFormat.forPattern("yyyy-MM-dd");
	private static final DateTimeFormatter FORMAT_YYYY_MM_DD_HH_MM = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
	private static final DateTimeFormatter FORMAT_ISO_DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter FORMAT_ISO_DATE_TIME_ZONE = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
	public static Date parseDate(String value) throws ParseException{
		// The format is chosen by length alone. A 7-character value goes to yyyy-MM and a
		// 16-character value to yyyy-MM-dd HH:mm. Any other length, including an empty string,
		// returns null. A value of a matching length that does not fit its pattern makes Joda
		// throw IllegalArgumentException.
		switch(value.length()){
		case 5: //HH:mm
			return FORMAT_HH_MM.parseDateTime(value).toDate();
		case 7: //yyyy-MM
			return FORMAT_YYYY_MM.parseDateTime(value).toDate();
		case 8: //HH:mm:ss
			return FORMAT_HH_MM_SS.parseDateTime(value).toDate();
		case 10: //yyyy-MM-dd
			return FORMAT_YYYY_MM_DD.parseDateTime(value).toDate();
		case 16: //yyyy-MM-dd HH:mm
			return FORMAT_YYYY_MM_DD_HH_MM.parseDateTime(value).toDate();
		case 19: //yyyy-MM-dd'T'HH:mm:ss
			return FORMAT_ISO_DATE_TIME.parseDateTime(value).toDate();
		// Lengths 22, 24 and 25 are the 19-character date-time plus an offset of 3, 5 or 6
		// characters, and all of them use the Z pattern.
		case 22://オフセット付き
		case 24:
		case 25://yyyy-MM-dd'T'HH:mm:ssZ
			return FORMAT_ISO_DATE_TIME_ZONE.parseDateTime(value).toDate();
		default:
			return null;
		}
	}

	/**
	 * APIの各種権限をインスイートアプリケーションの
	 * 権限チェックと連携するかどうかを取得する。
	 * 変更する場合はシステム設定に　
	 * hibiki.rest.authority-check=false
	 * をセットする。
	 * @return 権限チェックと連携する true / 連携しない false
	 */
	public static boolean isAPIAuthorityCheck (){
		try {
			// A missing key and any error while reading the setting both leave the check enabled.
			return Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.rest.authority-check", true);
		}catch (Exception e){
			return true;
		}
	}
}
