/*
 * Callbacks for a downloader's batch: every file finished, or the download failed.
 */
package com.pelbelor.unipluginZHLAndroid.download;

public interface DownloadInterface {
	public void downloadFailure();
	public void downloadAllFinish();
}
