/*
 * Looks up tool messages by key in named resource bundles. Constructing a MessageTool creates the
 * shared CustomResources once and sets the shared static locale from the hibiki.system.locale
 * system property or the JVM default, so every instance uses one locale and each new instance can
 * change it for all. Each get call picks a bundle, with null meaning BRD_Tool, wraps it in a
 * CustomMessageResources and asks it for the key; overloads without a Locale use the shared one,
 * and the others pass theirs through.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import java.util.Locale;

import org.apache.struts.util.MessageResources;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/** provide access to some Hibiki system and BRD resource bundles within tools. Note that instances are going to be heavyweight-ish.
 * 
 */
public class MessageTool {

	private static CustomResources resources;
	private static Locale locale;
	public MessageTool() {
		// the locale is taken from the hibiki.system.locale system property, e.g. "ja_JP".
		if(resources == null) {
			// Created on the first construction only; its checked failure is rethrown unchecked.
			try {
			    resources = new CustomResources();
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		try {
		// Read again on every construction, so a property set after earlier instances takes effect
		// for all of them at the next new MessageTool.
		String strLocale = System.getProperty("hibiki.system.locale");
		if(strLocale != null) {
			// A value without "_", e.g. "ja", leaves toks with one element. locale then has
			// the language only.
			String[] toks = strLocale.split("_");
			// Only the first two parts count, e.g. "ja_JP" gives language ja and country JP.
			locale = toks.length > 1 ? new Locale(toks[0], toks[1]) : new Locale(toks[0]);
		} else {
			locale = Locale.getDefault();
		}
		} catch (Exception e) {
			locale = Locale.getDefault();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * A null bundle means BRD_Tool. With an S2 container the shared instance is used; otherwise
	 * the Struts bundle is loaded by name, e.g. "BRD_Tool" gives
	 * jp.co.fenritia.insuite.resources.BRD_Tool_Resources.
	 */
	private static class CustomResources extends jp.co.fenritia.insuite.resources.CustomResources {

		private CustomResources() throws Exception {
			super(null);
		}
		
		public MessageResources getMessageResources(String bundle) {
			if(bundle == null) {
				return getMessageResources("BRD_Tool"); // use tool messages as default
			}
			
			MessageResources res;
			if(SingletonS2ContainerFactory.hasContainer()) {
				res = jp.co.fenritia.insuite.resources.CustomResources.getInstance().getMessageResources(bundle);
			} else {
				// ignore individual resorce bypass
				res = MessageResources.getMessageResources("jp.co.fenritia.insuite.resources." + bundle + "_Resources");
			}
			// A new wrapper is built on every call, also when res is null; lookups on it then warn
			// and return null instead of throwing.
			return new CustomMessageResources(res, bundle);
		}
	}
	
	/**
	 * Forwards lookups to the underlying bundle; the keyed overloads without a Locale read
	 * MessageTool.locale at call time, so a later MessageTool construction changes what an
	 * existing wrapper uses.
	 */
	private static class CustomMessageResources extends MessageResources {
		
		private static final long serialVersionUID = -6912777629249795281L;
		
		private final MessageResources builtIn;
		private final String bundle;
		
		private CustomMessageResources(MessageResources b, String bundle) {
			super(null, null);
			this.bundle = bundle;
			builtIn = b;
		}
		
		public String getMessage(Locale locale, String key) {
			if (builtIn != null) {
				return builtIn.getMessage(locale,key);
			}
			// The new Throwable puts the calling stack in the log; every key on this wrapper
			// yields null.
			log.warn("could not get built-in message bundle " + bundle + ". Maybe servlet context was missing.", new Throwable());
			return null;
		}
		
		public String getMessage(String key) {
			return getMessage(MessageTool.locale, key);
		}
		
		public String getMessage(String key, Object[] args) {
			return getMessage(MessageTool.locale, key, args);
		}

		public String getMessage(String key, Object arg0) {
			return getMessage(MessageTool.locale, key, arg0);
		}
		
		public String getMessage(String key, Object arg0, Object arg1) {
			return getMessage(MessageTool.locale, key, arg0, arg1);
		}
		
		public String getMessage(String key, Object arg0, Object arg1, Object arg2) {
			return getMessage(MessageTool.locale, key, arg0, arg1, arg2);
		}
		
		public String getMessage(String key, Object arg0, Object arg1, Object arg2, Object arg3) {
			return getMessage(MessageTool.locale, key, arg0, arg1, arg2, arg3);
		}
	}

	/**
	 * Uses the default BRD_Tool bundle through a fresh wrapper on each call.
	 */
	public String get(Locale locale, String key) {
		return resources.getMessageResources(null).getMessage(locale, key);
	}
	
	public String get(Locale locale, String key, String bundle) {
		return resources.getMessageResources(bundle).getMessage(locale, key);
	}
	
	public String get(Locale locale, String key, String bundle, Object arg0) {
		return resources.getMessageResources(bundle).getMessage(locale, key, arg0);
	}
	
	public String get(Locale locale, String key, String bundle, Object arg0, Object arg1) {
		return resources.getMessageResources(bundle).getMessage(locale, key, arg0, arg1);
	}
	
	public String get(Locale locale, String key, String bundle, Object arg0, Object arg1, Object arg2) {
		return resources.getMessageResources(bundle).getMessage(locale, key, arg0, arg1, arg2);
	}
	
	public String get(Locale locale, String key, String bundle, Object arg0, Object arg1, Object arg2, Object arg3) {
		return resources.getMessageResources(bundle).getMessage(locale, key, arg0, arg1, arg2, arg3);
	}
	
	public String get(Locale locale, String key, String bundle, Object[] args) {
		return resources.getMessageResources(bundle).getMessage(locale, key, args);
	}

	/**
	 * Same as the Locale overloads but with the shared locale set by the latest constructor.
	 */
	public String get(String key) {
		return resources.getMessageResources(null).getMessage(locale, key);
	}
	
	public String get(String key, String bundle) {
		return resources.getMessageResources(bundle).getMessage(locale, key);
	}
	
	public String get(String key, String bundle, Object arg0) {
		return resources.getMessageResources(bundle).getMessage(locale, key, arg0);
	}

	public String get(String key, String bundle, Object arg0, Object arg1) {
		return resources.getMessageResources(bundle).getMessage(locale, key, arg0, arg1);
	}
	
	public String get(String key, String bundle, Object arg0, Object arg1, Object arg2) {
		return resources.getMessageResources(bundle).getMessage(locale, key, arg0, arg1, arg2);
	}
	
	public String get(String key, String bundle, Object arg0, Object arg1, Object arg2, Object arg3) {
		return resources.getMessageResources(bundle).getMessage(locale, key, arg0, arg1, arg2, arg3);
	}
	
	public String get(String key, String bundle, Object[] args) {
		return resources.getMessageResources(bundle).getMessage(locale, key, args);
	}

	public MessageResources getMessageResources() {
		return resources.getMessageResources(null);
	}
	
	/**
	 * Returns a new wrapper for the named bundle, null meaning BRD_Tool, so callers can use the
	 * Struts API with the shared locale.
	 */
	public MessageResources getMessageResources(String bundle) {
		return resources.getMessageResources(bundle);
	}
}
