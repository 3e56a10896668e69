package jp.co.fenritia.insuite.system;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.message.impl.MessageUtil;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.RuntimeSingleton;

/**
 * The application's Velocity runtime (the singleton one, so Velocity.resourceExists and the view
 * servlet see the same templates). Templates are looked up in
 * &lt;data&gt;/custom-templates, then in the web application's directory (/template/...), then on
 * the class path.
 */
public class HibikiVelocityEngine {

	private static final ThreadLocal<VelocityContext> CONTEXT = new ThreadLocal<VelocityContext>() {
		@Override
		protected VelocityContext initialValue() {
			return new VelocityContext();
		}
	};

	HibikiVelocityEngine(ServletContext servletContext, String dataDirectory) throws Exception {
		String path = new File(dataDirectory, "custom-templates").getAbsolutePath();
		if (servletContext != null && servletContext.getRealPath("/") != null) {
			path = path + "," + servletContext.getRealPath("/");
		}
		Velocity.setProperty(Velocity.RESOURCE_LOADER, "file,class");
		Velocity.setProperty("file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
		Velocity.setProperty("file.resource.loader.path", path);
		Velocity.setProperty("file.resource.loader.cache", "true");
		Velocity.setProperty("file.resource.loader.modificationCheckInterval", "10");
		Velocity.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		Velocity.setProperty(Velocity.INPUT_ENCODING, "UTF-8");
		Velocity.setProperty(Velocity.OUTPUT_ENCODING, "UTF-8");
		Velocity.setProperty(Velocity.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.CommonsLogLogChute");
		Velocity.init();
	}

	/**
	 * @return the Velocity context of the current thread
	 */
	public static VelocityContext getContext() {
		return CONTEXT.get();
	}

	/**
	 * Renders the template text with the context.
	 */
	public static String eval(Context context, String template) throws Exception {
		StringWriter w = new StringWriter();
		Velocity.evaluate(context, w, HibikiVelocityEngine.class.getSimpleName(), template);
		return w.toString();
	}

	/**
	 * @return a new context holding the values
	 */
	public VelocityContext getContext(Map<String, Object> values) {
		return new VelocityContext(values);
	}

	/**
	 * Renders the template text with the context into the writer.
	 */
	public void evaluate(Context context, Writer writer, String template) throws Exception {
		Velocity.evaluate(context, writer, HibikiVelocityEngine.class.getSimpleName(), template);
	}

	/**
	 * @return the message template (the ".msg" file, see MessageUtil.getTemplate) of the type
	 */
	public Template getMessageTemplate(MessageType type, String name) throws Exception {
		String text = MessageUtil.getTemplate(type, name, Application.getHibikiApplication().getSystemLocale(), "msg");
		if (text == null) {
			throw new ResourceNotFoundException("message template not found: " + type + "/" + name);
		}
		RuntimeServices rs = RuntimeSingleton.getRuntimeServices();
		Template t = new Template();
		t.setName(name);
		t.setRuntimeServices(rs);
		t.setData(rs.parse(new StringReader(text), name));
		t.initDocument();
		return t;
	}
}
