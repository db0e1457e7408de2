/*
 * Downloads one reading-screen font over HTTP into the font record directory and reports progress
 * through local broadcasts. Callers get the shared object from getInstance and call download,
 * which blocks the calling thread until the response body ends. Bytes go to a ".temp" file that is
 * renamed to ".ttf" once the received count equals the expected total. Every 4 KB chunk sends one
 * "com.readfont.download" broadcast with the file name, percent, byte counts and the caller's list
 * position.
 */
package com.beldarix.read;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.beldarix.bean.FontDownload;
import com.beldarix.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载阅读界面字体
 */
public class DownloadReadFont {
	/**
	 * When true, the read loop returns right after writing the current chunk, leaving the partial
	 * .temp file in place and sending no broadcast for it; the finally block still closes the
	 * streams.
	 */
	private boolean cancelled;

	private static DownloadReadFont instance = null;

	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static DownloadReadFont getInstance() {
		if (instance == null) {
			instance = new DownloadReadFont();
		}
		return instance;
	}


	public void download(Context context,FontDownload fontDownload,int position){
		String fileDownloadUrl = fontDownload.getFileDownloadUrl();
		String fileName = fontDownload.getFileName();
		int fileTotalSize = fontDownload.getFileTotalSize();

		String filePath = FileUtils.getFontRecordDir(context).toString();
		HttpURLConnection connection = null;
		RandomAccessFile raf = null;
		InputStream inputStream = null;
		try {
			// The extension runs from the first dot, so "kai.ttf" gives ".ttf" and the temp name
			// "kai.temp"; a name with no dot makes substring(-1) throw, which the catch below
			// logs.
			String extension = fileName.substring(fileName.indexOf("."));
			String localName = fileName.replace(extension,".temp");
			File file = new File(filePath,localName);
			URL url = new URL(fileDownloadUrl);
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(10*1000);
			connection.setRequestMethod("GET");
			// Mode "rwd" writes file content to storage synchronously, and writing starts at
			// offset 0, so an earlier temp file is overwritten from its start.
			raf = new RandomAccessFile(file, "rwd");
			int code = connection.getResponseCode();
			// The body is read only for HTTP 200; any other code skips straight to cleanup with no
			// broadcast.
			if(code==200){
				inputStream = connection.getInputStream();
				int len = 0;
				byte[] buffer = new byte[1024*4];
				int downloadSize = 0 ;
				while ((len = inputStream.read(buffer))!=-1) {
					raf.write(buffer, 0, len);
					downloadSize = downloadSize + len;

					if(cancelled){
						return;
					}
					// Completion is detected only by an exact byte count, so a body whose length
					// differs from fileTotalSize is never renamed.
					if(downloadSize == fileTotalSize){  //下载完成
						String tempExtension = localName.substring(localName.indexOf("."));
						// localName is updated before the broadcast, so the final chunk's
						// broadcast carries the ".ttf" name.
						localName = localName.replace(tempExtension, ".ttf");
						file.renameTo(new File(filePath, localName));
					}
					String downloadPercent = formatPercent(downloadSize,fileTotalSize);
					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
					Intent intent = new Intent("com.readfont.download");
					intent.putExtra("fileName", localName);
					intent.putExtra("downloadPercent", downloadPercent);
					intent.putExtra("finished", downloadSize);
					intent.putExtra("fileTotalSize", fileTotalSize);
					intent.putExtra("position", position);
					localBroadcastManager.sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

	}


	/**
	 * 格式化百分数,如:12/50 --》24.0
	 *
	 * @param dividend 被除数
	 * @param divisor  除数
	 */
	private String formatPercent(int dividend, int divisor) {
		// The default locale's format is used, so 2048 of 8192 gives "25.0"; a divisor of 0 yields
		// "Infinity" or "NaN" instead of throwing.
		return String.format("%.1f", dividend * 100.0 / divisor);
	}
}
