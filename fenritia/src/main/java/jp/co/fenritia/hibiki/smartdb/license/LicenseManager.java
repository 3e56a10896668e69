/*
 * Holds one shared instance that reads the license properties file and builds a binder checker and
 * a core checker from it, keyed by CheckFor. readLicenseFile may be called again to reload; it
 * reads the file only when its modification time has changed. The checker map and the last seen
 * timestamp are the state shared between calls. getLicenseChecker only looks checkers up in that
 * map.
 */
package jp.co.fenritia.hibiki.smartdb.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 製品のライセンスファイルを読み込み、それを有効にするクラス。
 * このクラスはライセンスについて各クラスの要求に対するチェッカーを用意します。
 *
 */
public class LicenseManager {

	/**
	 * チェックする項目 
	 *
	 */
	public static enum CheckFor{
		/**
		 * ライセンスでバインダーの作成数制限があるかどうか
		 */
		BINDER, 
		/**
		 * 各製品の Core のライセンスを調べる
		 * （In-Suite 製品のコアライセンスを調べる）
		 */
		INSUITE_CORE
	}

	/**
	 * Built during class initialisation, so the file is first read when the class is first used.
	 */
	private static final LicenseManager instance = new LicenseManager();
	
	private static final String LICENSE_FILE_PATH = 
		"/home/FenriTia/share/data/system/license.dat";
	private static Log log = LogFactory.getLog(LicenseManager.class);
	private long fileTimeStamp = 0;
	
	private Map<CheckFor,LicenseChecker> checker = new HashMap<CheckFor, LicenseChecker>();
	
	private LicenseManager() {
		readLicenseFile();
	}
	
	public static LicenseManager getInstance(){
		return instance;
	}
	
	/**
	 * ライセンスファイル(license.dat)を読み込んでチェッカーを作ります。
	 * ファイルが存在しない場合には全ての項目で未取得状態のチェッカーを作ります。
	 * ただしすでにチェッカーが存在する場合にはファイルが存在しなくても何もしません。
	 */
	public void readLicenseFile(){
		InputStream is = null;
		try {
    		File licenseFile = new File(LICENSE_FILE_PATH);
    	    if(licenseFile.exists()) {
    	    	// If the modification time is unchanged, the call returns without reading, keeping
    	    	// the current checkers.
    	    	if(licenseFile.lastModified() != fileTimeStamp){
    	    		fileTimeStamp = licenseFile.lastModified();
    	    	}else{
    	    		return;
    	    	}
    	    	is = new FileInputStream(licenseFile);
    	    	Properties props = new Properties();
    	    	props.load(is);
    	    	createChecker(props);
    	    }else{
    	    	// With no file and no checkers yet, defaults come from empty properties: the
    	    	// binder checker has no limit (-1, licensed) and the core checker is unlicensed
    	    	// (0).
    	    	createChecker(null);
    	    }

    	} catch (IOException ioe) {
    		log.error("Failed to load file from disk, filename='"+LICENSE_FILE_PATH+"'", ioe);
    		
    	} finally{
    		try{
    			if(is != null){
    				is.close();
    			}
    		}catch(IOException ignore){}
    	}
	}

	/**
	 * プロパティからチェッカーを作成します。
	 * props が null の場合は空のプロパティで作成します。
	 * ただしすでにチェッカーが存在する場合には何もしません。
	 * 
	 * @param props ライセンスファイルの内容
	 */
	private void createChecker(Properties props) {
		if(props == null){
			if(!checker.isEmpty())return;
			else props = new Properties();
		}
		
		// Both entries are replaced together, so a reload never mixes values from different files.
		checker.put(CheckFor.BINDER, new BinderLicenseChecker(props));
		checker.put(CheckFor.INSUITE_CORE, new InsuiteCoreLicenseChecker(props));
	}
	
	/**
	 * 指定された対象のチェッカーを取得するメソッドです。
	 * チェッカーが存在しない場合は IllegalArgumentException を投げます。
	 * @param use チェッカーを使う対象
	 */
	public LicenseChecker getLicenseChecker(CheckFor use) throws IllegalStateException{
		
		// The map stays empty if the first read returned or failed before createChecker ran, for
		// example on an IOException while loading.
		if(!checker.containsKey(use)){
			throw new IllegalArgumentException("LicenseChecker is not found. :" + use);
		}
		return checker.get(use);
	}
}
