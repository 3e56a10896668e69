package jp.co.fenritia.insuite.system;

/**
 * The version of the application, that of its main module "smartdb".
 */
public final class HibikiVersion {

	private static final String MODULE_NAME = "smartdb";

	private HibikiVersion() {
	}

	/**
	 * @return the version with its build ("4.0.0 [ build 12 ]"), or null if the module is not
	 *         registered
	 */
	public static String getVersion(ModuleRegistration modules) {
		for (ModuleProperties p : modules.getModuleProperties()) {
			if (MODULE_NAME.equals(p.getName())) {
				return p.getBuild() == null ? p.getVersion() : String.format("%s [ build %s ]", p.getVersion(), p.getBuild());
			}
		}
		return null;
	}
}
