/*
 * Builds Struts MessageResources that check properties files under the data directory's
 * custom-resources folder first and fall back to the built-in bundle. getMessageResources wraps
 * each bundle's built-in resources in the private Resources class, once per bundle name. Every
 * lookup through Resources calls findResources, which merges the custom files for the locale. The
 * merged result is cached in a static map shared by all instances.
 */
package jp.co.fenritia.insuite.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.system.Application;

import org.apache.struts.util.MessageResources;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * メッセージリソース (jp.co.fenritia.insuite.resources.バンドル名_Resources[_ロケール].properties) に、
 * データディレクトリ/custom-resources/ の同名の properties (UTF-8) の値を優先して重ねたもの。
 */
public class CustomResources {

	private static final String BUNDLE_PACKAGE = "jp.co.fenritia.insuite.resources.";

	/**
	 * Lazily created fallback with a null context, used when no S2 container registers an
	 * instance.
	 */
	private static CustomResources defaultInstance;

	/** バンドル名_ロケール → カスタムリソース (無いものは空の Properties) */
	private static final Map<String, Properties> customCache = new ConcurrentHashMap<String, Properties>();

	/** Struts がバンドル名の属性で登録した MessageResources を持つコンテキスト。null ならクラスパスから読む */
	private final ServletContext context;

	private final Map<String, MessageResources> resources = new ConcurrentHashMap<String, MessageResources>();

	public CustomResources(ServletContext context) {
		this.context = context;
	}

	/**
	 * S2 コンテナに登録されたものがあればそれを、無ければクラスパスから読むものを返す。
	 */
	public static synchronized CustomResources getInstance() {
		// A container-registered instance wins on every call, so defaultInstance is only created
		// when none is registered.
		if (SingletonS2ContainerFactory.hasContainer()) {
			S2Container container = SingletonS2ContainerFactory.getContainer();
			if (container.hasComponentDef(CustomResources.class)) {
				return (CustomResources) container.getComponent(CustomResources.class);
			}
		}
		if (defaultInstance == null) {
			defaultInstance = new CustomResources(null);
		}
		return defaultInstance;
	}

	public MessageResources getMessageResources(String bundle) {
		MessageResources res = resources.get(bundle);
		if (res == null) {
			// The context attribute named after the bundle holds the resources Struts registered.
			// Without one, the bundle is loaded by class name; for example, HBK becomes
			// jp.co.fenritia.insuite.resources.HBK_Resources.
			MessageResources builtIn = context != null ? (MessageResources) context.getAttribute(bundle) : null;
			if (builtIn == null) {
				builtIn = MessageResources.getMessageResources(BUNDLE_PACKAGE + bundle + "_Resources");
			}
			res = new Resources(builtIn, bundle);
			resources.put(bundle, res);
		}
		return res;
	}

	/**
	 * バンドルのカスタムリソース。バンドル名_Resources.properties に、言語・国別のファイルの値を重ねる。
	 * どのファイルも無ければ null。
	 */
	public static Properties findResources(String bundle, Locale locale) {
		// The key joins the bundle and the locale, for example CAB_ja_JP. Empty results are cached
		// too, and this code only ever adds to the cache, so the files for each key are read once.
		String cacheKey = bundle + "_" + locale;
		Properties props = customCache.get(cacheKey);
		if (props == null) {
			props = new Properties();
			File dir = new File(Application.getHibikiApplication().getDataDirectory(), "custom-resources");
			String base = bundle + "_Resources";
			// Later files override earlier keys. For ja_JP the load order is CAB_Resources,
			// CAB_Resources_ja, then CAB_Resources_ja_JP.
			for (String name : new String[] { base, base + "_" + locale.getLanguage(), base + "_" + locale }) {
				File file = new File(dir, name + ".properties");
				if (file.isFile()) {
					try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
						props.load(in);
					} catch (IOException e) {
						// A read failure aborts before caching, so the next call tries the files
						// again.
						throw new IllegalStateException("failed to read " + file, e);
					}
				}
			}
			customCache.put(cacheKey, props);
		}
		return props.isEmpty() ? null : props;
	}

	/**
	 * カスタムリソースを優先し、無いキーは組み込みのリソースから取る。
	 */
	private static class Resources extends MessageResources {

		private static final long serialVersionUID = 1L;

		private final MessageResources builtIn;
		private final String bundle;

		private Resources(MessageResources builtIn, String bundle) {
			super(null, BUNDLE_PACKAGE + bundle + "_Resources", true);
			this.builtIn = builtIn;
			this.bundle = bundle;
		}

		@Override
		public String getMessage(Locale locale, String key) {
			// Only the custom lookup substitutes the default locale; the built-in fallback
			// receives the locale as given, even null.
			Properties custom = findResources(bundle, locale == null ? Locale.getDefault() : locale);
			String message = custom != null ? custom.getProperty(key) : null;
			return message != null ? message : builtIn.getMessage(locale, key);
		}
	}
}
