package jp.co.fenritia.hibiki.cloudstorage;

/**
 * Holds the upload queue and the storage provider set up by the {@link Activator}; each is null
 * while cloud storage is not in use.
 */
public class CloudStorageManager {

	private static CloudQueueDAO cloudQueueDAO;

	private static CloudStorageDAO cloudStorageDAO;

	public static CloudQueueDAO getCloudQueueDAO() {
		return cloudQueueDAO;
	}

	static void setCloudQueueDAO(CloudQueueDAO dao) {
		cloudQueueDAO = dao;
	}

	public static CloudStorageDAO getCloudStorageDAO() {
		return cloudStorageDAO;
	}

	static void setCloudStorageDAO(CloudStorageDAO dao) {
		cloudStorageDAO = dao;
	}

	public static boolean isQueueEnabled() {
		return cloudQueueDAO != null;
	}

	public static boolean isCloudStorageEnable() {
		return cloudStorageDAO != null;
	}
}
