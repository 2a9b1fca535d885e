/*
 * Downloads one URL to a file on a shared thread pool, with optional resume from a partial ".tmp"
 * file. create sets up the paths, and start resets the counters and checks existing files before
 * handing run to the pool. run opens the connection with timeouts and a Range header, then
 * download writes the body into the tmp file and renames it to the save path. Callers poll isDone,
 * getError and the byte counters. dispose cancels by clearing _running under the same lock that
 * guards every write, so the worker stops at its next chunk.
 */
package com.zenlelix.t3game;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 使用线程实现的http下载类。
 */

public final class HttpDownload
{
	/**
	 * Resume offsets are rounded down to a multiple of 4096, so a 10000-byte tmp file resumes at
	 * 8192 and the last partial block is fetched again.
	 */
	private static final long RANGE_MASK = 0xFFFF_FFFF_FFFF_F000L; // 低12比特为0。
	private static long MAX_BUFFER = 1024 * 8;
	/**
	 * Shared by every instance; starts beyond the thread limit wait in the pool's queue.
	 */
	private static final Executor _executor = Executors.newFixedThreadPool(100); // 100线程上限。
	/**
	 * Shared by every instance; when null, log and logError do nothing.
	 */
	private static HttpDownloadLogger _logger;
	private URL					_url;
	/**
	 * Open only while the body is being written. Opening, writing and closing all happen under
	 * this object's lock, which dispose also takes.
	 */
	private RandomAccessFile	_saveStream;
	private String				_savePath;
	private String				_tmpPath;

	private volatile long		_cur;			// 已下载有效数据（不包括断点续传时需要重复下载的部分）。
	private volatile long		_total;			// 整个文件的大小。
	private volatile long		_download;		// 已下载总数据（包括断点续传时需要重复下载的部分）。

	private int					_timeout		= 20;
	private int					_readTimeout	= 3;
	private volatile String		_error			= null;
	/**
	 * True from a successful start until completion, an HTTP error or dispose. The worker checks
	 * it under the lock before each write.
	 */
	private volatile boolean	_running		= false;
	/**
	 * Set on both success and failure; _error being null tells them apart.
	 */
	private volatile boolean	_isDone			= false;
	private boolean             _tryResume		= false;
	
	public static void setLogger(HttpDownloadLogger logger) {
		_logger = logger;
	}
	
	/**
	 * Returns null on a malformed URL. No file or network work happens until start.
	 */
	public static HttpDownload create(String url, String savePath, boolean tryResume) {
		HttpDownload inst = new HttpDownload();
		try {
			inst._url = new URL(url);
		} catch (MalformedURLException e) {
			HttpDownload.logError(e.getMessage());
			return null;
		}
		inst._savePath = savePath;
		inst._tmpPath = savePath + ".tmp";
		inst._tryResume = tryResume;
		inst._cur = 0;
		inst._total = 0;
		return inst;
	}

	/**
	 * Does nothing unless running. Once this returns, the worker's next locked check sees _running
	 * false and returns without writing. The download ends with error "cancel".
	 */
	public synchronized void dispose() {
		if (!_running) {
			return;
		}
		_running = false; // 线程循环读取会自动关闭线程。
		if (_saveStream != null) {
			try {
				_saveStream.close();
			} catch (Exception e) {
				logError(getStackTrace(e));
			} finally {
				_saveStream = null;
			}
		}
		errorCallback("cancel");
	}

	public long getCurrentBytes() {
		return _cur;
	}

	public long getTotalBytes() {
		return _total;
	}

	public long getDownloadBytes() {
		return _download;
	}

	public void setTimeout(int sec) {
		_timeout = sec;
	}

	public void setReadTimeout(int sec) {
		_readTimeout = sec;
	}

	public int getTimeout() {
		return _timeout;
	}

	public int getReadTimeout() {
		return _readTimeout;
	}

	/**
	 * 下载已完成，可以删除线程对象。
	 */
	public boolean isDone() {
		return _isDone;
	}

	public String getError() {
		return _error;
	}
	
	/**
	 * A second start while running only records an error; the running transfer continues.
	 * needConnect may finish synchronously, when the file already exists or the tmp file can't be
	 * written, and in that case no thread is used.
	 */
	public synchronized void start() {
		if (_running) {
			errorNetwork("Already running.");
			return;
		}
		_cur = 0;
		_total = 0;
		_download = 0;
		_error = null;
		_isDone = false;
		if (!needConnect()) {
			return;
		}
		_running = true;
		_executor.execute(() -> HttpDownload.this.run());
	}

	private static void log(String msg) {
		if (_logger != null) _logger.log(MessageFormat.format("HttpDownload: {0}", msg));
	}
	
	private static void logError(String msg) {
		if (_logger != null) _logger.logError(MessageFormat.format("HttpDownload: {0}", msg));
	}
	
	/**
	 * Does not touch _running; errorHttp clears it first, errorNetwork does not.
	 */
	private void errorCallback(String msg) {
		_error = msg;
		_isDone = true;
	}

	private void errorNetwork(String msg) {
		errorCallback("network: " + msg);
	}

	private void errorHttp(String msg) {
		_running = false;
		errorCallback("http: " + msg);
	}

	private void completeCallback() {
		_error = null;
		_isDone = true;
	}

	private void deleteTmpFile() {
		File tmpFile = new File(_tmpPath);
		if (tmpFile.exists()) {
			tmpFile.delete();
		}
	}

	private String getStackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Deletes an existing save file so the rename can replace it; does nothing if there is no tmp
	 * file.
	 */
	private void tmpToSave() {
		File tmp = new File(_tmpPath);
		File save = new File(_savePath);
		if (tmp.exists()) {
			if (save.exists()) {
				save.delete();
			}
			tmp.renameTo(save);
		}
	}
	
	/**
	 * Returns true only when a network transfer should begin. An existing save file is reported
	 * complete with its length as both counters, whatever its size.
	 */
	private boolean needConnect() {
		try {
			File fsave = new File(_savePath);
			if (fsave.exists()) {
				deleteTmpFile();
				_cur = _total = fsave.length();
				completeCallback();
				return false; // 源码并没有告诉本对象已经存在，外界如要处理应该对比文件长度。
			}
			// Creates parent directories so the tmp file and the later RandomAccessFile can be
			// opened.
			new File(_tmpPath).getAbsoluteFile().getParentFile().mkdirs();
			if (!_tryResume) {
				deleteTmpFile(); // 删除以前的临时文件。
			} else {
				File ftmp = new File(_tmpPath);
				if (ftmp.exists()) { // 断点续传。
					if (ftmp.canWrite()) {
						_cur = ftmp.length();  // 有效点都是从tmp文件开始算的。
						_cur = Math.max(0, ftmp.length() & RANGE_MASK);  // 更正到扇区边界。
					} else {
						errorNetwork(MessageFormat.format("Cannot write: {0}", _tmpPath));
						return false;
					}
				} else {
					_cur = 0;
					ftmp.createNewFile();
				}
			}
			return true;
		} catch (Exception e) {
			errorNetwork(getStackTrace(e));
			return false;
		}
	}

	/**
	 * Timeouts are in seconds and are multiplied by 1000. A value of zero or less keeps the
	 * platform default and stores it back in whole seconds. The empty Accept-Encoding asks for an
	 * uncompressed body, so Content-Length matches the bytes written.
	 */
	private HttpURLConnection openConnection() {
		try {
			HttpURLConnection openConn = (HttpURLConnection) _url.openConnection();
			if (_timeout > 0) {
				openConn.setConnectTimeout(_timeout * 1000);
			} else {
				_timeout = openConn.getConnectTimeout() / 1000; // 使用系统默认时同步本地变量。
			}
			if (_readTimeout > 0) {
				openConn.setReadTimeout(_readTimeout * 1000);
			} else {
				_readTimeout = openConn.getReadTimeout() / 1000; // 使用系统默认时同步本地变量。
			}
			openConn.setRequestProperty("Accept-Encoding", "");
			if (_tryResume) {
				// For example, a resume from 8192 sends "bytes=8192-".
				openConn.setRequestProperty("Range", String.format(Locale.US, "bytes=%d-", _cur));
			}
			return openConn;
		} catch (Exception e) {
			errorNetwork(getStackTrace(e));
			return null;
		}
	}

	private void download(HttpURLConnection openConn) {
		try {
			openConn.connect();
			int rspCode = openConn.getResponseCode();
			if (rspCode < 200 || rspCode >= 299) {
				errorHttp(MessageFormat.format("{0}", rspCode));
				return;
			}
			String rangeRsp = openConn.getHeaderField("Content-Range");
			// With no Content-Range, the server sent the whole file, so writing restarts at offset
			// 0.
			if (rangeRsp == null || rangeRsp.length() == 0) {
				_cur = 0; // 无视断点续传参数。
			}
			String lenStr = openConn.getHeaderField("Content-Length");
			if (lenStr == null) {
				errorHttp("Content-Length is null.");
				return;
			}
			// For example, a resume from 8192 with Content-Length 1808 gives a total of 10000.
			_total = _cur + Long.parseLong(lenStr);
			synchronized (this) {
				if (!_running) {
					return;
				}
				// An empty body completes at once and promotes whatever tmp file exists.
				if (_total <= 0) {
					tmpToSave();
					_running = false;
					completeCallback();
					return;
				}
				_saveStream = new RandomAccessFile(_tmpPath, "rw");
				_saveStream.seek(_cur); // 从以前的下载位置继续下载。
			}
			InputStream mReceiveStream = openConn.getInputStream();
			// The buffer is at most 8192 bytes but is smaller for small files: a total of 500
			// gives 1524 bytes.
			byte[] bytes = new byte[(int) Math.min(MAX_BUFFER, _total + 1024)];
			int sz;
			while ((sz = mReceiveStream.read(bytes)) != -1) {
				synchronized (this) {
					// A cancelled download returns with the tmp file left in place, so a later
					// start with tryResume can continue it.
					if (!_running) {
						return;
					}
					_saveStream.write(bytes, 0, sz);
					_cur += sz;
					_download += sz;
				}
			}
			synchronized (this) {
				if (!_running) {
					return;
					
				}
				// The stream is closed before the rename so the complete file is moved.
				_saveStream.close();
				tmpToSave();
				_running = false;
				completeCallback();
			}
		} catch (Exception e) {
			// On any failure the stream is closed under the lock and the tmp file is kept; the
			// stack trace becomes an "http: " error.
			synchronized (this) {
				try {
					if (_saveStream != null) _saveStream.close();
				} catch (Exception closeError) {
					logError(getStackTrace(closeError));
				}
			}
			errorHttp(getStackTrace(e));
		}
	}

	private void run() {
		try {
			HttpURLConnection openConn = openConnection();
			if (openConn == null) {
				errorNetwork("open connection.");
				return;
			}
			download(openConn);
			// Runs after download returns on every path, including its handled failures.
			openConn.disconnect();
		} catch (Exception e) {
			errorNetwork(getStackTrace(e));
		}
	}
	
	/**
	 * Receives each message with the prefix "HttpDownload: " already added.
	 */
	public interface HttpDownloadLogger
	{
		void log(String value);
		void logError(String value);
	}
}
