/*
 * Receives the outcome of a download on the downloader's own thread, keyed by the id that was
 * passed to the downloader.
 */
package com.ralmeza.util.download;

/**
 * Told how a download ended, under the id it was started with.
 */
public interface DownloadListener {

	void onDownloadSuccessful(String id);

	void onDownloadFailed(String id);
}
