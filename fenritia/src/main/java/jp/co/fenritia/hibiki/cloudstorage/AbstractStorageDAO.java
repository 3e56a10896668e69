/*
 * Puts a local disk cache in front of cloud storage downloads for the concrete storage DAOs that
 * extend this class. initializeAsCloudStorageWorker builds the nested cache unless the application
 * is standalone. When enabled and the directory is writable, the cache is a Guava loading cache
 * from cloud file id to local file. Entries are weighed in 4K pages, their files are deleted on
 * eviction, and a miss is downloaded through the DAO registered in CloudStorageManager. getPath
 * and openInputStream read through the cache when isCached is true, and otherwise download each
 * request to a fresh temporary file.
 */
package jp.co.fenritia.hibiki.cloudstorage;

import com.google.common.base.Stopwatch;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.cache.Weigher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.utils.SizeUnit;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractStorageDAO implements CloudStorageDAO {
	private static final Log log = LogFactory.getLog(AbstractStorageDAO.class);

	/**
	 * Stays null in standalone mode and until initializeAsCloudStorageWorker runs; isCached checks
	 * it before any cache access.
	 */
	private CloudFileCache fc;

	private static class CloudFileCache {
		private static final String DEFAULT_FILE_CACHE_MAX_SIZE = "64G";
		private static final String DEFAULT_FILE_CACHE_DIRECTORY = "/var/hibiki_cloud_cache";

		/**
		 * Left null when the cache is disabled by configuration or the directory cannot be created
		 * or written, which isCached reads as "no cache".
		 */
		private LoadingCache<String, Path> cache;

		/**
		 * Assigned only after the directory is confirmed writable; the loader and the startup walk
		 * both resolve files against it.
		 */
		private Path cachePath;

		private CloudFileCache() {
			Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();

			// default "hibiki.cloudStorage.file-cache.enable" is true.
			boolean enable = systemDefault.defaultBoolean("hibiki.cloudStorage.file-cache.enable", true);
			if (!enable) {
				log.info(String.format("Cloud File Cache disabled."));
				return;		// Disabled by configuration
			}

			String cacheDir = systemDefault.defaultString("hibiki.cloudStorage.file-cache.directory",
					DEFAULT_FILE_CACHE_DIRECTORY);
			try {
				Path path = Paths.get(cacheDir);
				if (Files.notExists(path)) {
					Files.createDirectories(path);
				}
				if (!Files.isWritable(path)) {
					log.error(String.format("Directory \"%s\" is not writable, Cloud File Cache disabled.", cacheDir));
					return;
				} else {
					cachePath = path;
					if (log.isInfoEnabled()) {
						log.info(String.format("Cloud File Cache enabled, cache directory is \"%s\"", cachePath));
					}
				}
			} catch (IOException e) {
				log.error(String.format("Directory \"%s\" cannot be created, Cloud File Cache disabled.", cacheDir));
				return;
			}

			String maxCacheSize =
					systemDefault.defaultString("hibiki.cloudStorage.file-cache.maxSize", DEFAULT_FILE_CACHE_MAX_SIZE);
			long size = StringUtil.parseHumanReadableCapacity(maxCacheSize, 'K');
			long kilobytes = SizeUnit.BYTE.roundMode(SizeUnit.RoundMode.ROUND_UP).toKiloBytes(size);
			/*
			 * Convert KB to 4K pages, rounding up
			 */
			long maxCacheBlockSize = (kilobytes + 3)/4;

			// Maximum weight and the weigher both count 4K pages rounded up, so they compare
			// directly; for example 10 KB gives (10+3)/4 = 3 pages.
			cache = CacheBuilder.newBuilder()
					.maximumWeight(maxCacheBlockSize)
					.weigher(new Weigher<String, Path> () {
						public int weigh(String key, Path file) {
							long size;
							try {
								size = Files.size(file);
							} catch (IOException e) {
								log.warn(String.format("Failed to get file size for %s, set to 0", file.toString()));
								size = 0L;
							}
							// A 5000-byte file rounds up to 5 KB, then (5+3)/4 = 2 pages; a file
							// whose size cannot be read weighs 0 and so never counts toward the
							// limit.
							long kiloBytes = SizeUnit.BYTE.roundMode(SizeUnit.RoundMode.ROUND_UP).toKiloBytes(size);

							/*
							 * convert to 4K pages
							 */
							return (int)(kiloBytes + 3)/4;
						}
					})
					.removalListener(new RemovalListener<String, Path>() {
						// Fires on eviction or replacement and removes the backing file; a missing
						// path or a non-regular file is skipped, and a failed delete is only
						// logged.
						public void onRemoval(RemovalNotification<String, Path> notification) {
							Path file = notification.getValue();
							if (file == null || !Files.isRegularFile(file)) {
								return;		// No such file or a directory, ignored.
							}
							try {
								Files.delete(file);
								if (log.isTraceEnabled()) {
									log.trace(String.format("Evicted cloud cache file %s.", file));
								}
							} catch (IOException e) {
								log.info(String.format("Failed to delete cloud cache file %s, ignored.", file));
							}
						}
					})
					.build(new CacheLoader<String, Path>() {
						@Override
						public Path load(String cloudFileId) throws IOException {
							CloudStorageDAO dao = CloudStorageManager.getCloudStorageDAO();
							String relative = getCacheFilePath(cloudFileId);
							Path path = cachePath.resolve(relative);
							/*
							 * We don't check if the file is already downloaded, just download it,
							 * the downloaded file may occupy some cache space.
							 */
							return dao.download(cloudFileId, path);
						}
					});

			/*
			 * traverse files in cachePath to init cache first
			 */
			AtomicInteger count = new AtomicInteger();
			// Re-registers files left on disk from earlier runs; each put is weighed and may
			// already evict, and so delete, other files once the limit is passed.
			Stopwatch stopwatch = Stopwatch.createStarted();
			try {
				Files.walkFileTree(cachePath, new SimpleFileVisitor<Path>() {
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
						FileVisitResult retval;
						if (Files.isRegularFile(file)) {
							String fname = file.getFileName().toString();
							// Only file names with a '.' at index 64 are taken, and they are keyed
							// by the whole file name.
							if (fname.indexOf('.') == 64 ){
								count.incrementAndGet();
								cache.put(fname, file);		// add it to the cloudfile cache
							}
							retval = FileVisitResult.CONTINUE;
						} else if (Files.isDirectory(file)) {
							/*
							 * Filename with only 2 digits with hex digits, e.g. "1a", "09"
							 */
							Path ppath = cachePath.relativize(file);
							// For a directory, depth below cachePath decides the result: the root
							// continues, first and second levels continue only when named by two
							// hex digits, anything else returns SKIP_SUBTREE.
							switch(ppath.getNameCount()) {
								case 0:
									retval = FileVisitResult.CONTINUE;
									break;
								case 1:
									if (isTwoHexDigit(ppath.getName(0).toString())) {
										retval = FileVisitResult.CONTINUE;
									} else {
										retval = FileVisitResult.SKIP_SUBTREE;
									}
									break;
								case 2:
									if (isTwoHexDigit(ppath.getName(0).toString()) &&
											isTwoHexDigit(ppath.getName(1).toString())) {
										retval = FileVisitResult.CONTINUE;
									} else {
										retval = FileVisitResult.SKIP_SUBTREE;
									}
									break;
								default:
									/*
									 * deeper directories are not part of the cache layout
									 */
									retval = FileVisitResult.SKIP_SUBTREE;
									break;
							}
						} else {
							retval = FileVisitResult.CONTINUE;
						}
						return retval;
					}

					private boolean isTwoHexDigit(String hstr) {
						return (hstr.length() == 2 && hstr.matches("[0-9a-fA-F]{2}"));
					}
				});
				if (count.get() > 0) {
					log.info(String.format("Init cloud cache with existing %d files in %d seconds.",
							count.get(), stopwatch.elapsed(TimeUnit.SECONDS)));
				}
			} catch (IOException e) {
				log.warn("Failed to init cloud cache, skipped", e);
			}
		}

		/**
		 * On a miss this blocks while the loader downloads the file.
		 */
		Path get(String cloudFileId) throws ExecutionException {
			return cache.get(cloudFileId);
		}

		/**
		 * Splits the id into two directory levels, e.g. "ab12cd..." becomes "ab/12/ab12cd..."; an
		 * id shorter than four characters throws.
		 */
		String getCacheFilePath(String cloudFileId) {
			String relative = String.format("%s/%s/%s",
					cloudFileId.substring(0, 2), cloudFileId.substring(2, 4), cloudFileId);
			return relative;
		}

		// whether a cloudfile exists in cache
		public boolean exists(String cloudFileId) {
			// getAllPresent never triggers the loader, so this answers without downloading.
			ImmutableMap<String, Path> map = cache.getAllPresent(ImmutableList.of(cloudFileId));
			return !map.isEmpty();
		}
	}

	@Override
	public void initializeAsCloudStorageWorker() {
		if (Application.getHibikiApplication().isStandAlone()) {
            return;             // No file cache in standalone mode
		}
		// Reads the configuration, prepares the directory and walks existing files inside the
		// constructor, so this call can take a while.
		fc = new CloudFileCache();
	}

	@Override
	public String upload(Path file) throws IOException {
		// The id is derived from the file by FileDAO and is returned so callers can later fetch
		// the same content.
		String cloudFileId = FileDAO.getInstance().getCloudFileId(file);
		upload(cloudFileId, file);
		return cloudFileId;
	}

	public Path getPath(String cloudFileId) throws IOException {
		if (isCached()) {
			try {
				return fc.get(cloudFileId);
			} catch (ExecutionException e) {
				throw new IOException("Failed at getFile from cache, cloudFileId=" + cloudFileId, e);
			}
		} else {
			// Uncached fallback: each call downloads into a new temp file under tmpdir/xx/yy,
			// which the caller then owns and must remove.
			Path dir = Paths.get(System.getProperty("java.io.tmpdir", "/tmp"),
					cloudFileId.substring(0, 2),
					cloudFileId.substring(2, 4));
			Files.createDirectories(dir);
			Path file = Files.createTempFile(dir, "file", ".dat");
			return download(cloudFileId, file);
		}
	}

	// Judge if a cloudfile exists in cache
	public boolean exists(String cloudFileId) throws IOException {
		return isCached() && fc.exists(cloudFileId);
	}

	public InputStream openInputStream(String cloudFileId) throws IOException {
		if (!isCached()) {
			// DELETE_ON_CLOSE removes the temporary download when the stream closes; cached files
			// are opened without it because eviction manages them.
			return Files.newInputStream(getPath(cloudFileId), StandardOpenOption.DELETE_ON_CLOSE);
		}
		try {
			Path cacheFile = fc.get(cloudFileId);
			InputStream is = Files.newInputStream(cacheFile);
			if (log.isInfoEnabled()) {
				log.info(String.format("opened \"%s\" InputStream from cloud cache successful." ,cloudFileId));
			}
			return is;
		} catch (ExecutionException e) {
			log.error(String.format("failed to open \"%s\" InputStream from cache." ,cloudFileId));
			throw new IOException(e);
		}
	}

	public boolean isCached() {
		return fc != null && fc.cache != null;
	}
}
