/*
 * Stores files as blobs in one Azure blob container and fetches them back, behind the
 * AbstractStorageDAO operations. The nested config reads azure.xml once for each instance and
 * builds a connection string and the container URL. It marks itself invalid when any required item
 * is missing. The constructor then gets or creates the container and leaves it null if that fails,
 * and isValid reports exactly that. Each blob operation resolves a block-blob reference by cloud
 * file ID, logs any storage or URI error and rethrows it as IOException. openInputStream and
 * exists consult the parent's cache first when caching is active.
 */
package jp.co.fenritia.hibiki.cloudstorage;

import com.google.common.base.Joiner;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobInputStream;
import com.microsoft.azure.storage.blob.BlobProperties;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AzureStorageDAO extends AbstractStorageDAO {
	private static final Log log = LogFactory.getLog(AzureStorageDAO.class);
	/**
	 * Null when the config is invalid or the container could not be created; the blob methods
	 * dereference it without a check, so callers check isValid first.
	 */
	private final CloudBlobContainer container;
	/**
	 * The field initializer runs before the constructor body, so azure.xml is read again for each
	 * AzureStorageDAO created.
	 */
	private final AzureStorageConfig config = new AzureStorageConfig();
	
	private static class AzureStorageConfig {
		/**
		 * Used when azure.xml has no ContainerName entry.
		 */
		private static final String DEFAULT_CONTAINER_NAME = "smartdb";
		private boolean valid;
		private String containerName;
		private CloudStorageAccount storageAccount;
		private String url;
		
		/**
		 * constructor
		 */
		AzureStorageConfig() {
			// init storageAccount
			HibikiApplication hibiki = Application.getHibikiApplication();
			File azureXml = hibiki.getConfigFile("azure.xml", "azure.conf");
			// A missing or unreadable file, or a missing AccountName or AccountKey, returns early
			// with valid false, leaving storageAccount and url null.
			if (azureXml == null) {
				log.error("azure.xml not found, CloudStorage disabled.");
				valid = false;
				return;
			}
			Configuration config = hibiki.loadXmlConfig(azureXml);
			if (config == null) {
				log.error("Failed reading azure.xml, CloudStorage disabled.");
				valid = false;
				return;
			}
			
			// Collects key/value pairs that are joined into a connection string at the end; as a
			// hash table, Properties does not iterate in insertion order.
			Properties connectProps = new Properties();
			String accountName = config.defaultString("AccountName", null);
			if (accountName == null) {
				log.error("AccountName not set in azure.xml, CloudStorage disabled.");
				valid = false;
				return;
			}
			connectProps.setProperty("AccountName", accountName);
			
			String accountKey = config.defaultString("AccountKey", null);
			if (accountKey == null) {
				log.error("AccountKey not set in azure.xml, CloudStorage disabled.");
				valid = false;
				return;
			}
			connectProps.setProperty("AccountKey", accountKey);
			
			String blobEndpoint = config.defaultString("BlobEndpoint", null);
			String url;
			// Without BlobEndpoint the public endpoint is built from the account name over HTTPS.
			if (StringUtils.isEmpty(blobEndpoint)) {
				connectProps.put("DefaultEndpointsProtocol", "https");
				url = String.format("https://%s.blob.core.windows.net", accountName);
			}
			else {
				connectProps.setProperty("BlobEndpoint", blobEndpoint);
				// Drops one trailing slash so the join below puts a single '/' before the
				// container name; an endpoint ending in "//" keeps one of them.
				url = StringUtils.endsWith(blobEndpoint, "/") ? StringUtils.substringBeforeLast(blobEndpoint, "/") : blobEndpoint;
			}
			
			containerName = config.defaultString("ContainerName", DEFAULT_CONTAINER_NAME);
			// Sets the field; the local url declared above shadows it.
			this.url = url.concat("/").concat(containerName);
			
			// Joins the entries as Key=Value pairs separated by ';', the form
			// CloudStorageAccount.parse reads.
			String account = Joiner.on(';').withKeyValueSeparator("=").join(connectProps);
			try {
				storageAccount = CloudStorageAccount.parse(account);
				valid = true;
			}
			catch (Exception e) {
				// the connection string holds the account key, so only the account name is logged
				log.error(String.format("Invalid AzureStorageAccount: %s, AzureStorage disabled.", accountName), e);
				// After a parse failure valid stays false and storageAccount stays null.
				valid = false;
			}
		}
		
		/**
		 * config files exists or not
		 * @return true if config vaild
		 */
		boolean isValid() {
			return valid;
		}
		
		/**
		 * get Azure Container Name
		 * @return name of container
		 */
		String getContainerName() {
			return containerName;
		}
		
		/**
		 * get Azure StorageAccount
		 * @return StorageAccount instance
		 */
		CloudStorageAccount getStorageAccount() {
			return storageAccount;
		}
		
		/**
		 * get url of container
		 * @return url of container
		 */
		String getUrl() {
			return url;
		}
	}
	
	public AzureStorageDAO() {
		if (!config.isValid()) {
			container = null;
			return;
		}
		
		// Only reached with a valid config, so getStorageAccount is non-null here.
		CloudBlobClient blobClient = config.getStorageAccount().createCloudBlobClient();
		CloudBlobContainer c;
		try {
			c = blobClient.getContainerReference(config.getContainerName());
			// Creates the container on the service when it is absent; any failure here disables
			// this DAO through a null container.
			c.createIfNotExists();
		}
		catch (Exception e) {
			log.error("failed to create Azure container, AzureStorage disabled.", e);
			c = null;
		}
		container = c;
	}
	
	@Override
	public String getType() {
		return "Azure";
	}
	
	@Override
	public void upload(String cloudFileId, Path file) throws IOException {
		try {
			CloudBlockBlob blob = getBlockBlobReference(cloudFileId);
			
			// A blob that already exists under this ID is left as it is, so uploading different
			// content under a used ID keeps the old content.
			if (!blob.exists()) {
				try (InputStream is = Files.newInputStream(file)) {
					// Passing the file length tells the SDK the stream size in advance.
					blob.upload(is, Files.size(file));
					log.info(String.format("uploaded \"%s\" to cloud successful.", file));
				}
			}
			else {
				log.info(String.format("upload \"%s\" ignored because it is already on cloud.", file));
			}
		}
		catch (StorageException | URISyntaxException e) {
			log.error(String.format("failed to upload \"%s\" to cloud.", file));
			throw new IOException(e);
		}
	}
	
	@Override
	public Path download(String cloudFileId, Path path) throws IOException {
		try {
			CloudBlockBlob blob = getBlockBlobReference(cloudFileId);
			
			// Parent directories are created first so the target file can be written.
			if (Files.notExists(path.getParent())) {
				Files.createDirectories(path.getParent());
			}
		    
		    blob.downloadToFile(path.toString());
			log.info(String.format("download \"%s\" from cloud successfully.", path));
		    return path;
		}
		catch (StorageException | URISyntaxException e) {
			log.error(String.format("Failed to download \"%s\" from cloud.", path));
			throw new IOException(e);
		}
	}

	private CloudBlockBlob getBlockBlobReference(String cloudFileId) throws URISyntaxException, StorageException {
		return container.getBlockBlobReference(cloudFileId);
	}

	@Override
	public InputStream openInputStream(String cloudFileId) throws IOException {
		// When the parent caches files, the stream comes from it instead of the blob service.
		if (super.isCached()) {
			return super.openInputStream(cloudFileId);
		}
		
		try {
			CloudBlockBlob blob = getBlockBlobReference(cloudFileId);
			BlobInputStream is = blob.openInputStream();
			log.info(String.format("opened \"%s\" InputStream from cloud successful.", cloudFileId));
			return is;
		}
		catch (URISyntaxException | StorageException e) {
			log.error(String.format("failed to open \"%s\" InputStream from cloud.", cloudFileId));
			throw new IOException(e);
		}
	}
	
	public void delete(String cloudFileId) throws IOException {
		try {
			CloudBlockBlob blob = getBlockBlobReference(cloudFileId);
			// No existence check comes before the delete; any StorageException is rethrown as
			// IOException.
			blob.delete();
			log.info(String.format("deleted \"%s\" from cloud successful.", cloudFileId));
		}
		catch (URISyntaxException | StorageException e) {
			log.error(String.format("faile to delete \"%s\" from cloud.", cloudFileId));
			throw new IOException(e);
		}
	}

	@Override
	public boolean isValid() {
		return container != null;
	}
	
	@Override
	public boolean exists(String cloudFileId) throws IOException {
		// A cache hit answers true without contacting the service; a cache miss still falls
		// through to the blob check.
		if (super.isCached() && super.exists(cloudFileId)) {
			return true;
		}

		try {
			CloudBlockBlob blob = getBlockBlobReference(cloudFileId);
			return blob.exists();
		} catch (StorageException | URISyntaxException e) {
			log.error(String.format("Failed to check existance of \"%s\" from cloud.", cloudFileId));
			throw new IOException(e);
		}
	}

	@Override
	public String getUrl() {
		// Null when the container could not be set up, even if azure.xml itself was valid.
		return isValid() ? config.getUrl() : null;
	}
	
	public Date getLastModified(String cloudFileId) throws IOException {
		try {
			CloudBlockBlob blob = getBlockBlobReference(cloudFileId);
			BlobProperties props = blob.getProperties();
			return props.getLastModified();
		}
		catch (StorageException | URISyntaxException e) {
			log.error(String.format("Failed to get lastModified of \"%s\" from cloud.", cloudFileId));
			throw new IOException(e);
		}
	}
	
	public void clearContainer() {
		try {
			// Deletes the container with all its blobs and then creates an empty one; a
			// StorageException from either call is only logged as a warning, so the container may
			// end up absent.
			container.deleteIfExists();
			container.create();
		}
		catch (StorageException e) {
			log.warn(String.format("Failed to delete Azure container \"%s\", %s", config.containerName, e.getMessage()));
		}
	}
}
