package jp.co.fenritia.hibiki.cloudstorage;

import java.io.IOException;
import java.nio.file.Path;

/**
 * A cloud storage provider, chosen by {@code hibiki.cloudStorage.type} among the extensions.
 */
public interface CloudStorageDAO {

	/** The provider name matched against the configuration, e.g. "Azure". */
	String getType();

	/** Whether the provider is configured and reachable. */
	boolean isValid();

	String getUrl();

	/** Prepares the local file cache of this server. */
	void initializeAsCloudStorageWorker();

	/** Uploads a local file and returns its cloud file id. */
	String upload(Path file) throws IOException;

	void upload(String cloudFileId, Path file) throws IOException;

	/** Downloads a cloud file to the given path and returns it. */
	Path download(String cloudFileId, Path path) throws IOException;
}
