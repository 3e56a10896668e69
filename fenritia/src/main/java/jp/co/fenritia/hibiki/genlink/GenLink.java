/*
 * Module entry point kept as a static singleton. init stores this instance, creates the GenLinkDAO
 * and registers the node and link id sequences. It then instantiates and initialises every Adaptor
 * and LinkAdaptor class listed as a plugin extension. getInstance and getDAO work only after init
 * has run; before that, getInstance logs a fatal message and returns null.
 */
package jp.co.fenritia.hibiki.genlink;

import java.util.List;

import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class  GenLink  {
	
	private static Log log = LogFactory.getLog(GenLink.class);
	private static GenLink theInstance = null;
	public static final String SEQ_NODE_ID = "genlink_node_id";
	public static final String SEQ_LINK_ID = "genlink_link_id";

	
	private GenLinkDAO dao;
	
	public static GenLink getInstance() {		
		if (theInstance!=null) 
			return theInstance;
		log.fatal("GenLink module not available! ");
		return null;
	}

	public void init() throws Exception {		
		// Set first, so getInstance already returns this object while the adaptors below are
		// initialised.
		theInstance = this;
		dao = new GenLinkDAO();
		initSequence();
		
        nodeAdaptorInit();        
        linkAdaptorInit();

		log.info("GenLink instance initialization successfully");
		
	}

	@SuppressWarnings({"unchecked" })
	private void nodeAdaptorInit() {
		List<ExtensionProperty> extensionProperty = ExtensionPoints.getExtensionPoints().getExtensions(Adaptor.class.getName()); 
		for(ExtensionProperty extension: extensionProperty) {
		    // Each extension value is a class name, loaded by reflection and built through its
		    // public no-argument constructor. A failure is logged and skipped, so the remaining
		    // extensions still load.
		    try {
		        // インスタンスの作成
		        Adaptor<?> adaptor = (Adaptor)Class.forName(extension.getValue()).getConstructor().newInstance();
		        // 初期化メソッドの実行
				adaptor.init();
		    } catch (Exception e) {
		        log.error("汎用リンクの初期化は失敗しました。 "+e);
		        e.printStackTrace();
		    }
		}
	}

	@SuppressWarnings({"unchecked" })
	private void linkAdaptorInit() {
		List<ExtensionProperty> extensionProperty = ExtensionPoints.getExtensionPoints().getExtensions(LinkAdaptor.class.getName()); 
		for(ExtensionProperty extension: extensionProperty) {
		    try {
	            // インスタンスの作成
	            LinkAdaptor<?,?> adaptor = (LinkAdaptor)Class.forName(extension.getValue()).getConstructor().newInstance();
	            // 初期化メソッドの実行
	            adaptor.init();
		    } catch (Exception e) {
		        log.error("汎用リンクの初期化は失敗しました。 "+e);
		        e.printStackTrace();
		    }
		}
	}
	

	private void initSequence() throws Exception {
		SequentialNumber.requireSequence(SEQ_NODE_ID, 1, 999999999999999999L, 1,	false);
		SequentialNumber.requireSequence(SEQ_LINK_ID, 1, 999999999999999999L, 1,	false);
	}

	public void terminate() {
		if (log.isInfoEnabled())
			log.info("GenLink is terminated.");
	}
	
	public static GenLinkDAO getDAO() {
		// Before init this throws a NullPointerException, since getInstance then returns null.
		return getInstance().dao;
	}

}
