/*
 * Wires up cloud storage at startup when the configuration enables it. It registers the upload
 * queue DAO and initializes the deleter database. It then registers the first provider whose type
 * matches the configuration and that reports valid, after initializing that provider's file cache.
 * Outside standalone mode it starts the upload queue watcher as a daemon thread.
 */
package jp.co.fenritia.hibiki.cloudstorage;

import java.util.List;

import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Activator {
	private static final Log log = LogFactory.getLog(Activator.class);

	public Activator(final HibikiApplication application) throws Exception {
		CloudStorageConfig.init();
		if (!CloudStorageConfig.isConfigEnabled()) {
			return;			// CloudStorage not enabled by configuration
		}

		CloudFileQueueDAO queue = new CloudFileQueueDAO();
		CloudStorageManager.setCloudQueueDAO(queue);

		CloudDeleterDAO.initdb();

		CloudStorageDAO dao = null;
		List<CloudStorageDAO> daos =
				ExtensionPoints.getExtensionPoints().getInstances(CloudStorageDAO.class);
		// The first matching provider wins; if none matches, the queue DAO remains set but no
		// storage DAO is registered.
		for (CloudStorageDAO run : daos) {
			if (run.getType().equals(CloudStorageConfig.getCloudStorageType()) && run.isValid()) {
				dao = run;
				break;
			}
		}

		if (dao == null) {
			log.warn("No valid CloudStorage provider, CloudStorage disabled");
			return;
		}

		log.info(String.format("CloudStorage service %s enabled, URL: %s", dao.getType(), dao.getUrl()));

        // Init cloud files cache first if it's not standalone mode
        dao.initializeAsCloudStorageWorker();

		// The cache loader looks up the DAO here at load time, so cache misses only succeed after
		// this registration.
		CloudStorageManager.setCloudStorageDAO(dao);

		if (application.isStandAlone()) {
			return;		// No upload queue watcher in standalone mode
		}

		// CloudFile Upload Queue
		CloudFileQueueWatcher watcher;
		watcher = new CloudFileQueueWatcher(queue, dao);
		// An invalid watcher is neither started nor registered, leaving uploads queued but
		// unprocessed.
		if (watcher.isValid()) {
			watcher.start();
			application.registerDaemonThread(watcher);
		}
	}
}
