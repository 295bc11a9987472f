/*
 * Downloads a URL with HTTP GET into a local file, streaming the body in 8 KB chunks and reporting
 * progress through the caller's callback. The connection is disconnected in the finally block. A
 * non-2xx status or any I/O error reaches the caller as an IOException.
 */
package com.landicorp.icbc.mpos.core.update;

import com.icbc.mpos.core.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP下载
 */
public class BasicHttpClient {

	/** 进度回调最小间隔（字节） */
	private static final int PROGRESS_STEP = 64 * 1024;

	public interface DownLoadingProgress {
		void onDownloadingProgress(int fileSize, int currentSize);

		void onDownloadingComplete();
	}

	/**
	 * GET下载url到savePath+saveName，失败抛出异常
	 */
	public static File httpDownLoad(String url, String savePath, String saveName, DownLoadingProgress progress)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(Config.TIMEOUT_DOWNLOAD);
		conn.setReadTimeout(Config.TIMEOUT_DOWNLOAD);
		try {
			int code = conn.getResponseCode();
			// Integer division accepts any status from 200 to 299: 206/100 = 2 passes, while
			// 304/100 = 3 throws.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + ": " + url);
			}
			// This is -1 when the server sends no length. Then done never equals fileSize, so
			// progress is reported only in 64 KB steps.
			int fileSize = conn.getContentLength();
			File file = new File(savePath + saveName);
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buf = new byte[8192];
				int done = 0;
				int reported = 0;
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					done += n;
					// Fires once the unreported bytes reach 64 KB, and again when the known total
					// is reached. For a 100000-byte file it fires when done first reaches 65536 or
					// more, then at 100000.
					if (done - reported >= PROGRESS_STEP || done == fileSize) {
						reported = done;
						progress.onDownloadingProgress(fileSize, done);
					}
				}
			}
			// Runs after both streams are closed and not after an exception, so a complete call
			// means the whole body was written.
			progress.onDownloadingComplete();
			return file;
		} finally {
			conn.disconnect();
		}
	}
}
