/*
 * Prints version information. The single argument "smartdb" initializes the application and prints
 * only its combined version, and any other single argument is reported as an error. With no
 * arguments or several, it lists every registered module's name, version and build, then the JVM's
 * name, vendor and versions, then the database product version.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import jline.Completor;
import jline.SimpleCompletor;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiVersion;
import jp.co.fenritia.insuite.system.ModuleProperties;
import jp.co.fenritia.insuite.system.ModuleRegistration;

import org.apache.commons.lang.StringUtils;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * バージョンを表示するコマンド
 *
 */
public class VersionCommand implements Command {

	/**
	 * Printed in place of a missing version or build.
	 */
	static final String REVISION_UNKNOWN = "unknown";

	@Override
	public void execute(Console console, String[] args) {
		if (args.length == 1) {
			if ("smartdb".equals(args[0])) {
				try {
					Tool.validateTmpDir();
					Application.init(null);
					// The module registry comes from the Seasar container, so it is only available
					// after Application.init.
					ModuleRegistration modules = (ModuleRegistration)SingletonS2ContainerFactory.getContainer().getComponent(ModuleRegistration.class);
					console.println(StringUtils.defaultString(
							HibikiVersion.getVersion(modules), REVISION_UNKNOWN));
				}
				catch (Exception e) {
					console.error(e, "tool.message.error.init");
				}
			}
			else {
				console.error("help.message.err", args[0]);
			}
			return;
		}

		try {
			Tool.validateTmpDir();
			Application.init(null);
			ModuleRegistration modules = (ModuleRegistration)SingletonS2ContainerFactory.getContainer().getComponent(ModuleRegistration.class);
			for (ModuleProperties p : modules.getModuleProperties()) {
				// Prints the module name on one line and the version right-aligned in 40 columns
				// on the next.
				console.println(String.format("%s\n%40s [ build %s ]",
						p.getName(),
						p.getVersion(),
						StringUtils.defaultString(p.getBuild(),REVISION_UNKNOWN) ) );
			}
		} catch (Exception e) {
			console.error(e, "tool.message.error.init");
		}
		// JVM details are printed even when initialization above failed.
		console.println( String.format( "%s (%s)\n%40s [ %s ]",
				System.getProperty("java.vm.name"),
				System.getProperty("java.vm.vendor"),
				System.getProperty("java.version"),
				System.getProperty("java.vm.version")
				) );
		// Any failure reading the database version is ignored, so the rest of the output stays.
		try {
			console.println( getDatabaseVersion() );
		}
		catch (Exception e) {
			// ignoring
		}
	}

	/**
	 * Returns null when no connection is available; the connection is closed after its metadata is
	 * read, even on error.
	 */
	private String getDatabaseVersion() throws SQLException {
		final Connection conn = Application.getHibikiApplication().getDBConnection();
		if (conn == null) {
			return null;
		}

		try {
			DatabaseMetaData md = conn.getMetaData();
			return md.getDatabaseProductVersion();
		}
		finally {
			conn.close();
		}
	}

	@Override
	public String getDescription() {
		return new MessageTool().get( "ver.message.help" , Tool.BRD_TOOL );
	}

	@Override
	public String getName() {
		return "version";
	}

	@Override
	public void usage( Console console ) {
		console.message( "ver.message.help" );
		console.message( "tool.message.usage" , "version [smartdb]" );
		console.println();
	}

	@Override
	public Completor getCompletions() {
		// Candidates are whole phrases, so completion offers both the plain form and the smartdb
		// form.
		return new SimpleCompletor( new String[]{ "version", "version smartdb" } );
	}

}
