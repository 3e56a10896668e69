/*
 * Adds a file or directory at run time to the class loader that loaded Main, so later lookups
 * through that loader can see it. execute checks the shape of the arguments and confirms the path
 * exists. It then calls the protected URLClassLoader.addURL by reflection. Each failure is
 * reported through the console rather than thrown.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import jline.ArgumentCompletor;
import jline.Completor;
import jline.FileNameCompletor;
import jline.SimpleCompletor;

public class AddCommand implements Command {

	 public void execute(Console console, String[] args) {
		 
		 if (args == null) {
			 console.error("tool.message.command.error");
			 usage(console);
			 return;
		 }
		 // Accepts only a bare path, or a path followed by "to classpath", e.g. {"lib/x.jar",
		 // "to", "classpath"}.
		 if (args.length != 3 && args.length != 1) {
			 console.error("tool.message.command.error");
			 usage(console);
			 return;
		 }
		 if (args.length == 3 && !("classpath".equals(args[args.length-1]) && "to".equals(args[args.length-2]))) {
			 console.error("tool.message.command.error");
			 usage(console);
			 return;
		 }
		 
		 File f = new File(args[0]);
		 if (!f.exists()){
			 console.error("exist.message.error",f.getAbsolutePath());
			 return;
		 }
		 
		 // If this loader is not a URLClassLoader, invoke throws, the catch below reports it, and
		 // nothing is added.
		 ClassLoader loader = Main.class.getClassLoader();
			try{
				Method addUrl = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
				addUrl.setAccessible(true);
				addUrl.invoke(loader, new Object[]{f.toURL()});
			}catch (Exception e) {
				console.error(e, "addUrl.message.error",f,loader);
			}
		 
	 }

	 public Completor getCompletions() {
			return new ArgumentCompletor(new Completor[] {
					new SimpleCompletor(new String[] { "add" }),
					new FileNameCompletor(),
					new SimpleCompletor(new String[] { "to" }),
					new SimpleCompletor(new String[] { " classpath" }) });
	 }

	 public String getDescription() {
		 return new MessageTool().get("add.message.info","BRD_Tool");
	 }

	 public String getName() {
		 return "add";
	 }

	 public void usage(Console console) {
		 console.message("add.message.info");
		 console.message("add.message.usage");
		 console.println("to classpath     "
					+ new MessageTool().get("add.message.info", "BRD_Tool"));
	 }
}
