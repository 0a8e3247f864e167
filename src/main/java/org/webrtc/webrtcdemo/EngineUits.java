/*
 * Keeps one shared instance that appends timestamped lines to an app-private log file and uploads
 * such a file to a server by HTTP POST. Logging only happens after setContext and
 * SetLogWriteable(true); WriteLog formats each line and writeFile appends it. UploadFile2 runs
 * UpLoadFile on a new thread. UpLoadFile streams the file as the request body, reads the reply and
 * deletes the local file. It then hands a "code|message" result through the Handler to the media
 * engine's OnDebugMessage.
 */
package org.webrtc.webrtcdemo;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class EngineUits {
	private Context _ct = null;
	/**
	 * Built with the instance, so results are posted to the looper of the thread that first calls
	 * getInstance.
	 */
	private Handler _mHandler = new Handler();
	private MediaEngine _engine = null;
	private boolean _writelog = false;
	static EngineUits instance = null;
	static String _logName = "webrtc-sdk-log.txt";
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static EngineUits getInstance() {

		if (instance == null) {
			instance = new EngineUits();
		}
		return instance;
	}

	public void SetMediaEngine(MediaEngine e) {
		_engine = e;
	}

	public void SetLogWriteable(boolean enable) {
		_writelog = enable;
	}

	public void setContext(Context ct) {
		_ct = ct;
	}

	public static String GetFormatCurrentTime(String strFormat) {
		SimpleDateFormat formatter = new SimpleDateFormat(strFormat);
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

	public int UploadFile2(final String strServer, final int nPort,
			Context ct, final String strFileName) {
		// Kept in the shared field so the worker thread and the later deleteFile call use this
		// context.
		_ct = ct;
		new Thread(new Runnable() {
			@Override
			public void run() {
				UpLoadFile(strServer, nPort, _ct, strFileName);
			}
		}).start();
		return 0;
	}

	public int UpLoadFile(String strServer, int nPort, Context ct,
			String strFileName) {
		String err = "";
		int responseCode = -1;
		// An empty name falls back to the shared log file name.
		if (strFileName.equals("")) {
			strFileName = _logName;
		}
		String strLocalFileName = strFileName;
		if (strLocalFileName.equals("")) {
			strLocalFileName = _logName;
		}
		// A name like "a.txt" becomes "a_<yyyyMMddHHmmss>.txt" for the server only, while the
		// local file keeps its name. Names with no dot or with several dots are sent unchanged.
		String[] strs = strFileName.split("\\.");
		if (strs.length == 2) {
			strFileName = String.format("%s_%s.%s", strs[0],
					GetFormatCurrentTime("yyyyMMddHHmmss"), strs[1]);
		}
		String strAddr = String.format(
				"http://%s:%d/cin-cc/uploadCtiLog.jsp?filePath=log&fileName=%s",
				strServer, nPort, strFileName);
		String boundary = UUID.randomUUID().toString();
		try (FileInputStream fis = ct
				.openFileInput(strLocalFileName)) {
			// The byte count reported here is sent as the Content-Length header.
			int nLen = fis.available();
			URL url = new URL(strAddr);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setReadTimeout(100000000);
			connection.setConnectTimeout(100000000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Charset", "utf-8");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data");
			connection.setRequestProperty("boundary", boundary);
			connection.setRequestProperty("Content-Length",
					String.format("%d", nLen));

			if (fis != null) {
				OutputStream os = connection.getOutputStream();
				DataOutputStream ds = new DataOutputStream(os);
				int len = 0;
				int read = 10240;
				byte buf[] = new byte[read];
				// Copies the file in chunks of up to 10240 bytes until read returns -1 at end of
				// stream.
				while ((len = fis.read(buf, 0, read)) != -1) {
					ds.write(buf, 0, len);
				}
				fis.close();
				ds.flush();
				int httpCode = connection.getResponseCode();
				Log.e("UploadFile", "response code:" + httpCode);
				BufferedReader in = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "utf-8"));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				while ((line = in.readLine()) != null) {
					buffer.append(line);
				}
				in.close();
				err = buffer.toString();
				// The returned value is the length of the reply body, not the HTTP status. It
				// stays -1 when an exception is thrown before this line.
				responseCode = err.length();
				if (httpCode == 200)
					err = String.format("upload[%s]success",
							strFileName);
				// The local file is removed once a reply has been read, whatever the status code
				// was.
				deleteFile(strLocalFileName);
			} else {
				err = "uploadFailure";
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			err = "url upload failure";
		} catch (IOException e) {
			e.printStackTrace();
			err = "io upload failure";
		}
		// For example a failed read produces "-1|io upload failure".
		final String strResult = String.format("%d|%s", responseCode, err);
		SendUploadFileResult(strResult);
		return responseCode;
	}

	public void SendUploadFileResult(final String strResult) {
		// Moves the callback off the upload worker onto the handler's thread. Nothing is reported
		// if no engine has been set.
		_mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (_engine != null) {
					_engine.OnDebugMessage("UploadFile|" + strResult);
				}
			}
		});
	}

	public void deleteFile(String strPath) {
		try {
			_ct.deleteFile(strPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeFile(String fileName, String message) throws IOException {
		// Returns silently until logging is enabled and a context is set.
		if (!_writelog)
			return;
		if (_ct == null)
			return;
		try (FileOutputStream outputStream = _ct.openFileOutput(fileName,
				Context.MODE_APPEND)) {
			outputStream.write(message.getBytes());
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String GetCurrentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy:MM:dd HH:mm:ss SSS");
		Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
		return formatter.format(curDate);
	}

	public void WriteLog(String strFun, String strResult) {
		StringBuilder sb = new StringBuilder();

		String strCurTime = GetCurrentTime();
		// Produces "[<time>] [<fun>] <result>" ending with CRLF.
		String str = sb.append("[").append(strCurTime).append("] [")
				.append(strFun).append("] ").append(strResult).append("\r\n")
				.toString();
		try {
			writeFile(_logName, str);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
