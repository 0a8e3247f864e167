/*
 * Gives a SIP client one shared set of Android helpers: log routing, files in the app's private
 * storage, log upload over HTTP multipart, network and IP queries, Bluetooth state, and call
 * tones. log() uses two static flags to choose its target. It either appends each message to the
 * private file named by _logName or forwards it, in chunks, as SipCoreCenter debug events. The
 * upload methods later read that same file, post it, delete it once a response arrives, and report
 * through SipCoreCenter.SendUploadFileResult. SetContent must run first, because file, network and
 * sound methods read the Context it stores in _ct and it loads the tones into the inner
 * SipSoundPlay.
 */
package com.bravezo.siphone.core;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipCoreUtils {
	
	/**
	 * These codes do two jobs: they are call event codes, and Play passes them unchanged to
	 * SoundPool as sound IDs. Ring through CTIError_OVERTIME run 1 to 6 in the same order as the
	 * loads in SipSoundPlay.Init, so renumbering them changes which tone plays.
	 */
	public static final int CallEnd=0x3;
	public static final int CallError=0x4;
	public static final int CTIError_BUSY = 0x5;
	public static final int CTIError_OVERTIME = 0x6;
	public static final int Ring=0x1;//振铃
	public static final int RingBack=0x2;//等待接听
	
	/**
	 * Values passed as the level argument of log and log2.
	 */
	public class LogLevel
	{
		public static final int verbose=0;
		public static final int debug=1;
		public static final int info=2;
		public static final int warn=3;
		public static final int error=4;
	};
	
	private Context _ct =null;
	
	SipSoundPlay _soundPlay = new SipSoundPlay();
	
	/**
	 * Largest piece of text that log forwards in a single log2 call; longer messages are split
	 * into pieces of this size.
	 */
	static int LOG_MAXLENGTH = 2048;
	
	static SipCoreUtils instance;

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so the
	 * Context and sound pool set through SetContent are shared by every caller.
	 */
	public static SipCoreUtils getInstance() 
	{
		if (instance == null)
		{
			instance = new SipCoreUtils();
		}
		return instance;
	}

	/**
	 * 判断蓝牙设备是否已连接
	 *
	 * @return true-已连接，否则false
	 */
	public static boolean isBTConnected()
	{
		// There is no adapter on a device without Bluetooth, so the method reports not connected.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			return false;
		}
		int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
		int a2dpState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
		int healthState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);

		// True when any one of the headset, A2DP or health profiles reports STATE_CONNECTED.
		return (headsetState == BluetoothProfile.STATE_CONNECTED || a2dpState == BluetoothProfile.STATE_CONNECTED
						|| healthState == BluetoothProfile.STATE_CONNECTED);
	}

    /**
     * Tracing to debug events is on when this is nonzero; _traceFileFlag == 1 overrides it and
     * sends every message to the log file.
     */
    public static int _traceMsgFlag=0;
	public static int _traceFileFlag = 0;
	public static void SetAndroidFileFlag(int flag)
	{
		_traceFileFlag = flag;
	}
	public static void SetAndroidTraceFlag(int flag)
	{
		_traceMsgFlag = flag;		
	}
	public static void log2(int level, String tag, String msg)
	{	
		// An empty message is dropped. Otherwise one trailing newline is removed before the text
		// goes to SipCoreCenter. The level argument is not forwarded.
		int l = msg.length();
		
		if(l > 0)
		{
			if(msg.substring(l-1).equals("\n"))
				msg = msg.substring(0,l-1);
			SipCoreCenter.instance().InvokeDebugEvent("", tag, msg);
		}
	}
		
	public static void log(int level, String tag, String msg)
	{
		// In file mode the message is only appended to the log file and is never sent as a debug
		// event.
		if(_traceFileFlag==1){
			getInstance().WriteLog(tag, msg);
			return;
		}
		
		if(_traceMsgFlag==0)
			return;
		
		if(msg.length()<=LOG_MAXLENGTH){
			SipCoreUtils.log2(level, tag, msg);
			return;
		}
		// Example: a 5000-char message first emits "[LENString:5000]" under tag+"--BIGLEN". It
		// then emits two 2048-char pieces under tag+"--", and finally the remaining 904 chars
		// under tag+"--5000".
		int n=msg.length();
		SipCoreUtils.log2(level, tag+"--BIGLEN", String.format("[LENString:%d]", n));
		while(msg.length() > LOG_MAXLENGTH){
			String txt = msg.substring(0, LOG_MAXLENGTH);
			SipCoreUtils.log2(level, tag+"--", txt);
			msg = msg.substring(LOG_MAXLENGTH);
		}

		SipCoreUtils.log2(level, tag+"--"+n, msg);
	}
	

	
	/**
	 * Reads the whole private file in one read sized by available() and decodes it as UTF-8. Any
	 * exception, including a null _ct, is caught here, and the method returns "" instead.
	 */
	public String readFile(String fname) throws IOException{
		String res="";
		try{
			FileInputStream fin = _ct.openFileInput(fname);
			int length = fin.available();
			byte [] buffer = new byte[length];
			fin.read(buffer);
			res = new String(buffer,"UTF-8");
			fin.close();
		}
		catch(Exception e){	
			e.printStackTrace();
	        
		}
		return res;
	}
	
	public String readFileData(String fname)
	{
		String fileData="";
		try {
			fileData = readFile(fname);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileData;
	}
	
	/**
	 * Appends (MODE_APPEND) instead of overwriting, so repeated WriteLog calls build up one log
	 * file. Nothing is written while no Context has been set.
	 */
	public void writeFile(String fname, String data) throws IOException{
		if(_ct == null)
		{
			return;
		}
		try{
			_ct.getFilesDir().getAbsolutePath(); 
			FileOutputStream fout = _ct.openFileOutput(fname,Context.MODE_APPEND);
			fout.write(data.getBytes());
			fout.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void WriteLog(String tag, String data)
	{
		// Each entry becomes "[time] [tag]  data", with the time in GetCurrentTime's millisecond
		// pattern. No newline is added here; line breaks come only from the caller's text.
		data = String.format("[%s] [%s]  %s", GetCurrentTime(), tag,data);
		try {
			writeFile(_logName, data);			
		} catch (IOException e) {            
			e.printStackTrace();
		}
	}
	/**
	 * Name of the private log file that WriteLog appends to and that both upload paths read and
	 * then delete.
	 */
	static String _logName="sip-sdk-log.txt";	
	/**
	 * Runs UpLoadFile3 on a new thread and returns 0 at once. The real outcome reaches the app
	 * only through SipCoreCenter.SendUploadFileResult.
	 */
	public int UploadFile2(final String strServer,final int nPort,final Context context)
	{
		Thread t = new Thread(new Runnable() 
		{
		    public void run() 
		    {
		    	UpLoadFile3(strServer,nPort,context);
		    	
		    }
		});
		t.start();
		
		return 0;		
	}
	public int UpLoadFile3(String strServer,int nPort,Context context)
	{		
		String fname = _logName;
		String resMsg = "";
		String tms = GetFormatCurrentTime("yyyyMMddHHmmss");
		String number = SipCoreCenter.instance().GetSipConfig().getNumber();		
		// Character class of whitespace plus ASCII and full-width punctuation. Stripping it from
		// the SIP number keeps the uploaded file name to letters, digits and other characters
		// outside the class.
		String regEx="[\\s~·`!！@#￥$%^……&*（()）\\-——\\-_=+【\\[\\]】｛{}｝\\|、\\\\；;：:‘'“”\"，,《<。.》>、/？?]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(number);
		number=m.replaceAll("");
		
		String uris = String.format("cinsip_%s_%s.txt", number,tms);
		String strUrl = String.format("http://%s:%d/cin-cc/uploadCtiLog.jsp?filePath=log&fileName=%s",
					strServer,nPort,uris);
		
		Map<String, File> map = new HashMap<String,File>();
		try {
			FileInputStream fin = context.openFileInput(fname);
 
			// The private log is first copied to cin_sdk.log in the cache directory, and that copy
			// is what gets posted. Any old copy is deleted first, and inputStream2File closes the
			// input stream.
			File filelog = new File(context.getCacheDir(), "cin_sdk.log");
			if(filelog.exists())  
				filelog.delete();
			
			File fl = inputStream2File(fin,filelog);
			map.put("file", fl);
			String ret=doFilePost(strUrl,null, map);
			System.out.println("上传文件的结果===>"+ret);
			// doFilePost returns non-null only on HTTP 200, so only then is the private log
			// deleted. A non-200 reply leaves resMsg empty, and an IOException sets "upload
			// failure".
			if(ret!=null)
			{
				resMsg = "upload success";
				deleteFile(fname);
			}
		} catch (IOException e) {
			e.printStackTrace();
			resMsg = "upload failure";
		}
		SipCoreCenter.instance().SendUploadFileResult(resMsg);
		return -1;
	}	
	/**
	 * Copies the stream to the file in 8 KB blocks. It closes both the output and the input
	 * stream, even when the copy throws, and returns the same File.
	 */
	public static File inputStream2File(InputStream is, File file) throws  IOException {
	    OutputStream os = null;
	    try {
	        os = new FileOutputStream(file);
	        int len = 0;
	        byte[] buffer = new byte[8192];
	        while ((len = is.read(buffer)) != -1) {
	            os.write(buffer, 0, len);
	        }
	    }finally {
	        os.close();
	        is.close();
	    }
	    return file;
	}
	
	/**
	 * Builds a multipart/form-data body by hand: first every file part (headers, raw bytes, CRLF),
	 * then every text part, then the closing boundary. Returns the response body decoded with the
	 * platform charset on HTTP 200, and null for any other status.
	 */
	public String doFilePost(String url, Map<String, String> textparams,Map<String, File> fileparams) throws IOException{
		/*
		 * 定义数据分隔线
		 */
		final String BOUNDARY = "----WebKitFormBoundaryDwvXSRMl0TBsL6kW";
		final String head = "--" + BOUNDARY + "\r\n";
		String result=null;
		URL urlObj = new URL(url);
		// 连接
		HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		
		// 设置通用的请求属性
		conn.setRequestProperty("Accept", "*/*");
		conn.setRequestProperty("connection", "Keep-Alive");
		conn.setRequestProperty("user-agent", "Android WYJ");
		conn.setRequestProperty("Charsert", "UTF-8");
		conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
		conn.setRequestProperty("Content-Type",
				"multipart/form-data" + "; boundary=" + BOUNDARY);  
		
		OutputStream out = new DataOutputStream(conn.getOutputStream());
		
		byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();

		// 发送文件
		if (fileparams != null && !fileparams.isEmpty()) {
			Set<Entry<String, File>> fileSet = fileparams.entrySet();
			for (Entry<String, File> entry : fileSet) {
				File file = entry.getValue();
				String temp = "Content-Disposition: form-data;" + "name=\""
						+ entry.getKey() + "\";" + "filename=\""
						+ file.getName() + "\"" + "\r\n";
				// Every file part is labelled image/jpg whatever its content; the server receives
				// the bytes unchanged.
				String type = "Content-Type: image/jpg" + "\r\n\r\n";
				out.write((head + temp + type).getBytes());

				DataInputStream in = new DataInputStream(new FileInputStream(
						file));
				int bytes = 0;
				byte[] bufferOut = new byte[1024];
				while ((bytes = in.read(bufferOut)) != -1) {
					out.write(bufferOut, 0, bytes);
				}
				out.write("\r\n".getBytes());
				in.close();
			}
		}

		// 发送文本参数
		if (textparams != null && !textparams.isEmpty()) {
			Set<Entry<String, String>> textSet = textparams.entrySet();

			for (Entry<String, String> entry : textSet) {

				String textEntry = "\"" + entry.getKey() + "\"";
				String text = "Content-Disposition: form-data; name="
						+ textEntry + "" + "\r\n\r\n"
						+ entry.getValue()+ "\r\n";
				out.write((head + text).getBytes());
			}
		}

		// 写上我们在上面的定义的结束符
		out.write(end_data);
		out.flush();
		out.close();

		// 读取返回数据
		if (conn.getResponseCode() == 200) {
			byte[] bl =read(conn.getInputStream());
			result  = new String(bl); 
			return result;
		} else {
			return result;
		}
	}
	/**
	 * Reads the stream to its end into memory and closes it; callers get the complete response
	 * body.
	 */
	public static byte[] read(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inputStream.read(buffer)) != -1) {
		outStream.write(buffer, 0, len);
		}
		inputStream.close();
		return outStream.toByteArray();
	}
	/**
	 * Posts the private log directly from the files directory, without a cache copy. It reports
	 * "resCode|resMsg\n" to SipCoreCenter and returns resCode. resCode is the character length of
	 * the response body, or -1 if an exception occurs anywhere before the body is read.
	 */
	public int UpLoadFile(String strServer,int nPort,Context context)
	{		
		int resCode=-1;
		String resMsg = "upload failure";
		String fname = _logName;
		String tms = GetFormatCurrentTime("yyyyMMddHHmmss");
		// Unlike UpLoadFile3, the number goes into the file name without stripping punctuation.
		// The configured log path becomes a subfolder of the log directory in the URL.
		String uris = String.format("cinsip_android_%s_%s.txt",SipCoreCenter.instance().GetSipConfig().getNumber(),tms);
		String strUrl = String.format("http://%s:%d/cin-cc/uploadCtiLog.jsp?filePath=log/%s&fileName=%s",
				strServer,nPort,SipCoreCenter.instance().GetSipConfig().getLogPath(),uris);
		FileInputStream fin = null;
		HttpURLConnection httpConn = null;
		int byteAvailable;
		int maxBufferSize = 10240;
		int byteRead;
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识
		String endFlag = "\r\n--"+BOUNDARY+"--\r\n";
		String contentFlag = "--"+BOUNDARY+"\r\n";
		
		// The body is sent in this order: a MAX_FILE_SIZE text field, the mediafile part header,
		// the raw log bytes, and endFlag.
		contentFlag+="Content-Disposition: form-data; name=\"MAX_FILE_SIZE\"" + "\r\n"+"\r\n" +
                    "50000000" + "\r\n";

        String log ="--" + BOUNDARY + "\r\n" + "Content-Disposition: form-data; name=\"mediafile\"; filename=\""+uris+"\"" + "\r\n"
                         + "Content-Type: audio/x-wav" + "\r\n"+"\r\n";
		try {
			fin = context.openFileInput(fname);
			byteAvailable = fin.available();
			URL tmpURL = new URL(strUrl);
			byte[] buffer = new byte[maxBufferSize];
			httpConn = (HttpURLConnection)tmpURL.openConnection();
			httpConn.setReadTimeout(100000000);
			httpConn.setConnectTimeout(100000000); //建立超时时间 
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Charset",  "utf-8");
			httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            httpConn.setRequestProperty("boundary", BOUNDARY);//设置边界
			// Content-Length is the sum of the byte lengths of the fixed parts plus available()
			// for the log. The body written below must match that total, so any change to the part
			// strings also changes this value.
			httpConn.setRequestProperty("Content-Length", String.format("%d", contentFlag.getBytes().length + log.getBytes().length + byteAvailable + endFlag.getBytes().length));
			if(fin!=null)
			{
				OutputStream os = httpConn.getOutputStream();
				DataOutputStream dos = new DataOutputStream(os);
				dos.write(contentFlag.getBytes());
				dos.write(log.getBytes());
				
				while ((byteRead = fin.read(buffer,0,maxBufferSize)) != -1) 
				{
				       dos.write(buffer,0,byteRead);
				 }
				fin.close();
				dos.write(endFlag.getBytes());
				
				dos.flush();
				// to get response from server
				int responseCode = httpConn.getResponseCode();
				Log.e("UploadFile", "response code:"+responseCode);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(
								httpConn.getInputStream(),"utf-8")
						);
				StringBuffer retData = new StringBuffer();
				String line = "";
				while ((line = reader.readLine()) != null) 
				{
					retData.append(line);
				}
				reader.close();

				resCode = retData.toString().length();
				resMsg =retData.toString();
				if (responseCode == 200)
				{
					resMsg = String.format("upload[%s]success", uris);
				}
				deleteFile(fname);
			}
			else
			{
				resMsg = "";
			}
			
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the log stream and disconnects in all cases, so a failed upload does not hold
			// the file or the connection open.
			try {
				if (fin != null)
					fin.close();
			} catch (IOException e) {
			}
			if (httpConn != null)
				httpConn.disconnect();
		}

		SipCoreCenter.instance().SendUploadFileResult(String.format("%d|%s\n",resCode,resMsg));
		return resCode;	
	}
	
	
	public void deleteFile(String fname)
	{

		try {
			_ct.deleteFile(fname);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Formats the current local time with the given SimpleDateFormat pattern. The upload methods
	 * use "yyyyMMddHHmmss" to make file names unique to the second.
	 */
	public static String GetFormatCurrentTime(String format)
	{
		Date   dt=new Date(System.currentTimeMillis());  
		SimpleDateFormat    sdf   =   new SimpleDateFormat(format);  
		return sdf.format(dt);
	}
	public static String GetCurrentTime()
	{
		Date   dt=new Date(System.currentTimeMillis());  
		SimpleDateFormat    sdf   =   new SimpleDateFormat("yyyy:MM:dd HH:mm:ss SSS");  
		return sdf.format(dt);
	}
	
    /**
     * Returns 0 for null, empty or non-numeric text, so a stored 0 and a bad value look the same
     * to the caller.
     */
    public static int StringToInt(String s)
    {   
    	int i=0;
    	try{
    		i=Integer.parseInt(s);   
    		
    	}
    	catch(Exception e)
    	{
    		
    	}
        return i;   
    }
	/**
	 * Looks up a resource ID by type and name in the app's own package. Resources.getIdentifier
	 * returns 0 when no such resource exists.
	 */
	public int GetIdByName(Context context, String className, String name)
	{
		String packageName = context.getPackageName();
		String s=String.format("package [%s]resource load\n",packageName);
		log(LogLevel.error, "sipcore-android", s);
		return context.getResources().getIdentifier(name, className, packageName);
	}
	

	/**
	 * Returns the class name of the top activity in the most recent running task, not a package
	 * name.
	 */
	public String getAppPackageName(Context context)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);   
		List<RunningTaskInfo> runningTasks = manager.getRunningTasks(1);    
		RunningTaskInfo cinfo = runningTasks.get(0);    
		ComponentName component = cinfo.topActivity;    

		return component.getClassName();
	}
	
	/**
	 * Must be called before file, network or sound calls. The _soundPlay.Init call loads the tones
	 * only the first time, because Init returns early once its pool exists.
	 */
	public void  SetContent(Context ct)
	{
		_ct=ct;
		String s=String.format("SipCoreUtils.SetContent(%s)\n",ct.getClass().toString());
		log(LogLevel.error, "sipcore-android", s);
		
		if(_soundPlay!=null)
			_soundPlay.Init(ct);
	}
	
	public Context GetContent()
	{
		return _ct;
	}
	
	
	/**
	 * 播放铃声
	 * @param type
	 */
	public void SoundPlay(int type)
	{
		if(_soundPlay!=null)
		_soundPlay.Play(type);
	}
	public void SoundStop(int type)
	{
		if(_soundPlay!=null)
			_soundPlay.Stop(type);
	}
	public void SoundStopRightNow()
	{
		if(_soundPlay!=null)
			_soundPlay.StopRightNow();
	}
	/**
	 * The int holds the address with its lowest byte first. Example: 0x0101A8C0 gives 192.168.1.1.
	 */
	private String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }
	public String getLocalIpAddress2() {
        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface
                    .getNetworkInterfaces(); interfaces.hasMoreElements();) 
            {
                NetworkInterface networkInterface = interfaces
                        .nextElement();
                for (Enumeration<InetAddress> addresses = networkInterface
                        .getInetAddresses(); addresses.hasMoreElements();) {
                    InetAddress address = addresses
                            .nextElement();
                    if (address.isLoopbackAddress())
                        continue;
                    return address.getHostAddress();
                }
            }
        } catch (SocketException ex) {
        }
        return "127.0.0.1";
    }
	
	/**
	 * For a mobile connection, returns the first non-loopback IPv4 address; for Wi-Fi, the address
	 * from WifiInfo. Returns "" when there is no Context, no connected network, another network
	 * type, or an error.
	 */
	public String getLocalIpAddress() {
        String ipaddress = "";
        try {
        	if(_ct == null) return "";
        	ConnectivityManager conn = (ConnectivityManager) _ct.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            if(networkInfo == null || !networkInfo.isConnected())
            	return ipaddress;
            if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
            	try {
                    Enumeration<NetworkInterface> en = NetworkInterface
                            .getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface nif = en.nextElement();
                        Enumeration<InetAddress> inet = nif.getInetAddresses();
                        while (inet.hasMoreElements()) {
                            InetAddress ip = inet.nextElement();
                            if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                                return ip.getHostAddress();
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
            else
            	if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
            		WifiManager wifi = (WifiManager) _ct.getSystemService(Context.WIFI_SERVICE);
            		 WifiInfo wifiInfo = wifi.getConnectionInfo();
            		 ipaddress =int2ip(wifiInfo.getIpAddress());
            	}
		} catch (Exception e) {
		}       
        return ipaddress;
    }
	
	/**
	 * True only when there is an active network and it reports itself available. Being connected
	 * is not checked.
	 */
	public boolean checkEnable(){  
		if (_ct == null) return false;
        ConnectivityManager mgrConn = (ConnectivityManager) _ct.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo networkInfo = mgrConn.getActiveNetworkInfo();
        if (networkInfo == null) {
			return false;
		}
        return networkInfo.isAvailable();
    }  
	
	public String getRunningActivityName(){
		if (_ct == null) return "";
		ActivityManager activityManager = (ActivityManager) _ct.getSystemService(Context.ACTIVITY_SERVICE);  
		String runningActivity = activityManager.getRunningTasks(1).get(0).topActivity.getClassName(); 
		return runningActivity;
	}
	
    
    
	/**
	 * Owns the pool of call tones and the stream ID of the tone playing now. All play and stop
	 * work runs through _mHandler, so these calls return at once.
	 */
	public class SipSoundPlay
	{

		private SoundPool _soundPool;
		
		/**
		 * -1 means no tone is playing. Only one stream is tracked, so starting a new tone replaces
		 * the ID of the one before it.
		 */
		private int _curPlayStreamId=-1;
				
		/**
		 * Created with the no-argument constructor, so posted work runs on the looper of the
		 * thread that built SipCoreUtils.
		 */
		private Handler _mHandler = new Handler();
		
		public void Init(Context context)
		{
			if(_soundPool==null)
			{
				// Room for up to 10 streams on the music stream. The six loads below follow the
				// order of the constants Ring through CTIError_OVERTIME.
				_soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
				//铃声
				String s=String.format("ring id=%d\n",
						_soundPool.load(context, SipCoreUtils.this.GetIdByName(context.getApplicationContext(),"raw", "oldphone_mono"), 1));
				SipCoreUtils.log(LogLevel.error, "sipcore-android", s);

			
				
				//回铃音
				s=String.format("ringback id=%d\n",
						_soundPool.load(context, SipCoreUtils.this.GetIdByName(context.getApplicationContext(),"raw", "ringback"), 1));
				log(LogLevel.error, "sipcore-android", s);
				//挂断提示音
				s=String.format("end id=%d\n",
						_soundPool.load(context, SipCoreUtils.this.GetIdByName(context.getApplicationContext(),"raw", "end"), 1));
				log(LogLevel.error, "sipcore-android", s);
				//呼叫失败提示音
				s=String.format("reqfailure id=%d\n",
						_soundPool.load(context, SipCoreUtils.this.GetIdByName(context.getApplicationContext(),"raw", "reqfailure"), 1));
				log(LogLevel.error, "sipcore-android", s);
				
				//用户忙
				s=String.format("busy id=%d\n",
						_soundPool.load(context, SipCoreUtils.this.GetIdByName(context.getApplicationContext(),"raw", "busy"), 1));
				log(LogLevel.error, "sipcore-android", s);
				
				//超时提示音
				s=String.format("overtimer id=%d\n",
						_soundPool.load(context, SipCoreUtils.this.GetIdByName(context.getApplicationContext(),"raw", "overtimer"), 1));
				log(LogLevel.error, "sipcore-android", s);
			}
		}
		
		public void Stop(final int type)
		{
			_mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Types outside 1 to 6 are ignored. Any valid type stops the current stream,
					// even if a different tone is playing.
					if(type<Ring||type>CTIError_OVERTIME)return;

					if(_curPlayStreamId==-1) return;
					
					if( _soundPool!=null)
					{
						_soundPool.stop(_curPlayStreamId);
						_curPlayStreamId=-1;
					}
						
				}
				
			});
		
		}
		public void StopRightNow()
		{
			_mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					// Stops the current stream without checking any type.
					if(_curPlayStreamId==-1) return;
					
					if( _soundPool!=null)
					{
						_soundPool.stop(_curPlayStreamId);
						_curPlayStreamId=-1;
					}
					
				}
				
			});
			
		}
	
		public void Play(final int type)
		{
			
			_mHandler.post(new Runnable() {

				@Override
				public void run() {
					if(type<Ring||type>CTIError_OVERTIME) return;
					String s=String.format("Play Sound(%d)\n",type);
					log(LogLevel.error, "sipcore-android", s);
					if(_soundPool!=null)
						_curPlayStreamId=_soundPool.play(type, 1, 1, 0, 0, 1f);
				}
				
			});
		}
	}
}
