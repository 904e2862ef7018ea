/*
 * Keeps an in-memory cache of static files, keyed by their path under
 * HttpFileService.getHtmlPath() with forward slashes. init schedules a single-thread task that
 * first runs after 1 second and then repeats with a fixed delay of
 * HTTPParam.getStaticResourceUpdateTime() seconds, rescanning the "html" folder under the working
 * directory. The scan walks directories recursively and keeps files whose path ends with a
 * configured suffix. It builds a new StaticResource when a key is missing or the file's
 * modification time differs from the cached one. Each entry holds the file bytes, gzipped above
 * 1000 bytes, plus an ETag made from the modification time.
 */
package com.dranenex.http.service;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StaticResource {

	private final byte[] data;

	private final boolean gzip;

	private final int dataLength;

	private long lastmodified;

	private final String etag;

	/**
	 * Keys are relative paths with forward slashes. For example, with an html path of C:\app\html,
	 * the file C:\app\html\css\a.css is stored under /css/a.css; scans only add or replace
	 * entries, never remove them.
	 */
	private static ConcurrentHashMap<String, StaticResource> cacheResourceMap = new ConcurrentHashMap<String, StaticResource>();

	public static void init() {
		final String path = new File("").getAbsolutePath() +

				File.separator + "html";

		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
		// Throwable is caught inside run because an exception escaping a scheduleWithFixedDelay
		// task stops all later runs.
		service.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
                try {
                    // The scan iterates the configured suffix list, so it is skipped while no list
                    // is set.
                    if (HTTPParam.getStaticResourceType() != null) {
                        StaticResource.scanFilesWithRecursion(path);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
		}, 1,

		HTTPParam.getStaticResourceUpdateTime(), TimeUnit.SECONDS);
	}

	/**
	 * Reads the whole file into an array sized by the file's length. Any read failure becomes an
	 * IllegalStateException, which during a scan propagates up to init's catch and ends that pass.
	 */
	public StaticResource(File resourceFile, boolean isSupportGzip) {
		byte[] content = null;
		RandomAccessFile randomAccessFile = null;
		boolean compressed = false;
		try {
			randomAccessFile = new RandomAccessFile(resourceFile, "r");
			content = new byte[(int) randomAccessFile.length()];
			randomAccessFile.read(content);

		} catch (Exception e) {
			throw new IllegalStateException("读取文件失败：" + resourceFile, e);
		} finally {
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// For example, a 1500-byte file with isSupportGzip true is stored gzipped with gzip set to
		// true, while a 900-byte file is stored raw; dataLength is the stored, possibly
		// compressed, size.
		if (content.length > 1000 && isSupportGzip) {
			content = HttpUtils.compressGZIP(content);
			compressed = true;
		}
		this.gzip = compressed;
		this.data = content;
		this.lastmodified = resourceFile.lastModified();
		// The ETag is the modification time in milliseconds as decimal text, so it changes exactly
		// when the timestamp changes.
		this.etag = resourceFile.lastModified() + "";
		dataLength = data.length;

	}

	public static void scanFilesWithRecursion(String folderPath) {
		File directory = new File(folderPath);
		if (!directory.isDirectory()) {
			return;
		}
		if (directory.isDirectory()) {
			File[] filelist = directory.listFiles();
			for (int i = 0; i < filelist.length; i++) {
				if (!filelist[i].isDirectory()) {
					String filePath = "";
					try {
						// The canonical path resolves relative parts and links; if that fails, the
						// absolute path is used instead.
						filePath = filelist[i].getCanonicalPath();
					} catch (IOException e) {
						e.printStackTrace();
						filePath = filelist[i].getAbsolutePath();
					}
					boolean isStaticResource = false;
					// Matching is a case-sensitive endsWith on the full path string.
					for (String suffix : HTTPParam.getStaticResourceType()) {
						if (filePath.endsWith(suffix)) {
							isStaticResource = true;
							break;
						}
					}
					if (isStaticResource) {
						filePath = filePath.replace(HttpFileService.getHtmlPath(), "").replaceAll("\\\\", "/");
						StaticResource resource = cacheResourceMap.get(filePath);
						// Gzip is always requested here, so compression depends only on the
						// 1000-byte threshold.
						boolean gzip = true;
						if (resource == null) {
							System.err.println("1需要更新" + HttpFileService.getHtmlPath() + filePath);
							resource = new StaticResource(
									new File(HttpFileService.getHtmlPath() + filePath),
									gzip);
							cacheResourceMap.put(filePath, resource);
						} else {
							// Any difference, older or newer, triggers a reload. The entry is
							// swapped whole, so readers still holding the old instance keep its
							// data.
							if (resource.getLastmodified() != filelist[i].lastModified()) {
								System.err.println("2需要更新" + HttpFileService.getHtmlPath() + "|" + filePath);
								resource = new StaticResource(
										new File(HttpFileService.getHtmlPath() + filePath),
										gzip);
								cacheResourceMap.put(filePath, resource);
							}
						}
					}

				} else {
					scanFilesWithRecursion(filelist[i].getAbsolutePath());
				}
			}
		}

	}

	public byte[] getData() {
		return data;
	}

	public synchronized int getDataLength() {
		return dataLength;
	}

	public boolean isGzip() {
		return gzip;
	}

	public String getEtag() {
		return etag;
	}

	public static StaticResource getResource(String resource) {
		return cacheResourceMap.get(resource);
	}

	public static void putResource(String path, StaticResource cacheResource) {
		cacheResourceMap.put(path, cacheResource);
	}

	public static ConcurrentHashMap<String, StaticResource> getCacheResourceMap() {
		return cacheResourceMap;
	}

	public long getLastmodified() {
		return lastmodified;
	}

	/**
	 * Storing a value that differs from the file's timestamp makes the next scan reload the entry.
	 */
	public void setLastmodified(long lastmodified) {
		this.lastmodified = lastmodified;
	}

	public static void main(String[] args) {

	}

}
