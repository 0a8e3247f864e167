/*
 * Holds the settings the SIP core reads: credentials, codecs, media and video options, surfaces,
 * audio processing, logging and transport. The constructor fills the full codec and resolution
 * lists from MediaCtrl and passes the initial file-log flag to SipCoreUtils. Server data lives in
 * the nested SipServerInfo, which keeps a main and a backup entry, and the server setters write
 * into it. SelectServer must run after those entries are set: it picks one entry, resolves its
 * host and copies host, domain and port into the used fields that getUsedServer, getUsedDomain and
 * getUsedServerPort return. Before the first SelectServer those three return an empty string, an
 * empty string and 5066.
 */
package com.bravezo.siphone.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.bravezo.cinrtp.MediaCtrl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Random;

public class SipCoreConfig {
    /**
     * Field initializers run before this body, so values set here override them. _strServiceKey,
     * _strRouteKey and _strLogPath get an empty string only here, because their declarations have
     * no initializer.
     */
    public SipCoreConfig() {
        _bSurpportVedio = false;
        _bAutoRegister = true;
        _strServiceKey = "";
        _strRouteKey = "";
        _strLogPath = "";

        // Resolution names come from MediaCtrl and index 3 is the default choice; later changes
        // through setVideoResolution are accepted only inside the bounds of this array.
        _arrVideoResolution = MediaCtrl.resolutionsAsString();
        _nSelectResolutionIndex = 3;

        // Arrays.copyOf on the empty initial array gives an array of nulls with MediaCtrl's
        // length, which the arraycopy then fills. The next two lines do the same for the video
        // codec list.
        _strAllSurpportCodecs = Arrays.copyOf(_strAllSurpportCodecs, MediaCtrl.GetSurpportCodec().length);
        System.arraycopy(MediaCtrl.GetSurpportCodec(), 0, _strAllSurpportCodecs, 0, MediaCtrl.GetSurpportCodec().length);
        _strAllSurpportVCodecs = Arrays.copyOf(_strAllSurpportVCodecs, MediaCtrl.GetSurpportVideoCodec().length);
        System.arraycopy(MediaCtrl.GetSurpportVideoCodec(), 0, _strAllSurpportVCodecs, 0, MediaCtrl.GetSurpportVideoCodec().length);

        _timerType = SipCoreEvent.TimerType.TimerType_tasktime;
        _nFileFlag = 0;
        // setFileFlag stores the flag and also passes it to SipCoreUtils.SetAndroidFileFlag, so
        // the logging utility starts at 0 together with this object.
        setFileFlag(0);

        // UDP is the starting transport; setSocketTransferMode can switch it to WebSocket.
        _nSocketMode = SipCoreEvent.TransferMode.TransferMode_Udp;
    }

    /**
     * Non-static inner class holding a main and a backup entry plus the current choice in
     * bUserSipServer. Its fields are package-private, and the outer class reads and writes them
     * directly.
     */
    public class SipServerInfo {

        /**
         * Sets bUserSipServer. With bRandom false a main choice is kept, and a backup choice is
         * kept only if the backup entry is complete. With bRandom true a number from 0 to 9 is
         * drawn and an odd number means main: 7 picks main, while 4 picks backup if it is
         * complete. Main is taken without being checked.
         */
        public void getSelectServer(boolean bRandom) {
            Boolean bUse = bUserSipServer;

            int nLast = -1;
            if (bRandom) {
                int num = new Random().nextInt(10);
                nLast = num;
                bUse = num % 2 == 1;
            }

            if (bUse) {
                bUserSipServer = true;
                SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("SelectServer(mainServer,%d)\n", nLast));
            } else {
                // A backup entry that lacks its host, domain or port falls back to main, and the
                // log line records that fallback.
                boolean valid = CheckServerUserAble(false);
                if (!valid) {
                    bUserSipServer = true;
                    SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("SelectServer(unbackServer-mainServer,%d)\n", nLast));
                    return;
                }

                bUserSipServer = false;
                SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("SelectServer(backServer,%d)\n", nLast));
            }
        }

        /**
         * Returns false when the chosen entry has an empty host, an empty domain or port 0. For
         * example, a backup with host and domain set but port 0 is not usable. A null host or
         * domain makes equals throw NullPointerException.
         */
        public boolean CheckServerUserAble(boolean bMain) {
            boolean bUse = true;
            //use main server
            if (bMain) {
                if (sipServer.equals("") || sipDomain.equals("") || sipPort == 0) {
                    bUse = false;
                }
            } else {//use back server

                if (sipBackServer.equals("") || sipBackDomain.equals("") || sipBackPort == 0) {
                    bUse = false;
                }
            }

            return bUse;
        }

        String sipServer = "";//支持域名或IP
        String sipDomain = "";//domain
        int sipPort = 0;//服务器相应端口

        String sipBackServer = "";//支持域名或IP
        String sipBackDomain = "";//domain
        int sipBackPort = 0;//服务器相应端口

        /**
         * true selects the main entry and false the backup. It starts on main, so a first
         * selection with bRandom false stays on main.
         */
        boolean bUserSipServer = true;
        boolean bEnd = false;
    }

    /**
     * One instance shared by the server setters, getServerInfo and SelectServer.
     */
    private SipServerInfo _oSipServerInfo = new SipServerInfo();

    // resolves the host on a worker thread and returns whatever is known after 500 ms
    public String GetInetAddress(final String sDomain) {
        // One-element arrays let the anonymous Runnable write its results back, because it may
        // only capture effectively final locals.
        final String[] sHostIp = {""};
        final InetAddress[] inetAddress = {null};
        // The lookup runs off the calling thread because Android throws on network access from its
        // main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
        try{
            inetAddress[0] = InetAddress.getByName(sDomain);
            sHostIp[0] = inetAddress[0].getHostAddress();
        }catch(UnknownHostException e){
            e.printStackTrace();
        }
            }
        });
        thread.start();
        // The thread is not joined. A lookup still running after the sleep is ignored and the
        // empty string is returned, and each call waits the full 500 ms even when the answer comes
        // sooner. An interrupt ends the wait early and returns whatever has been written by then.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return sHostIp[0];
    }

    /**
     * These accessors change only the main entry. The host actually used comes from SelectServer.
     */
    public String getServer() {
        return _oSipServerInfo.sipServer;
    }

    public void setServer(String strServer) {
        _oSipServerInfo.sipServer = strServer;
    }

    public String getDomain() {
        return _oSipServerInfo.sipDomain;
    }

    public void setDomain(String strDomain) {
        _oSipServerInfo.sipDomain = strDomain;
    }

    public String getNumber() {
        return _strNumber;
    }

    public void setNumber(String strNumber) {
        _strNumber = strNumber;
    }

    public String getPassWord() {
        return _strPassWord;
    }

    public void setPassWord(String strPassWord) {
        _strPassWord = strPassWord;
    }

    public String getAuthName() {
        return _strAuthName;
    }

    public void setAuthName(String strAuthName) {
        _strAuthName = strAuthName;
    }

    public String getServiceKey() {
        return _strServiceKey;
    }

    public void setServiceKey(String strServiceKey) {
        _strServiceKey = strServiceKey;
    }

    public String getRouteKey() {
        return _strRouteKey;
    }

    public void setRouteKey(String strRouteKey) {
        _strRouteKey = strRouteKey;
    }

    public int getAuthType() {
        return _nAuthType;
    }

    public void setAuthType(int nAuthType) {
        _nAuthType = nAuthType;
    }

    /**
     * A main port of 0 marks the main entry as incomplete for CheckServerUserAble.
     */
    public int getServerPort() {
        return _oSipServerInfo.sipPort;
    }

    public void setServerPort(int nServerPort) {
        _oSipServerInfo.sipPort = nServerPort;
    }

    public int GetSipHeartBeatInterval() {
        return _nSipHeartBeatInterval;
    }

    public void SetSipHeartBeatInterval(int nVal) {
        _nSipHeartBeatInterval = nVal;
    }

    public int GetSipHeartBeatType() {
        return _nSipHeartBeatType;
    }

    public void SetSipHeartBeatType(int nVal) {
        _nSipHeartBeatType = nVal;
    }

    public SipCoreEvent.MediaType getMeidaType() {
        return _mediaType;
    }

    public void setMeidaType(SipCoreEvent.MediaType nVal) {
        _mediaType = nVal;
    }

    public SipCoreEvent.VideoMode getVideoMode() {
        return _videoMode;
    }

    public void setVideoMode(SipCoreEvent.VideoMode nVal) {
        _videoMode = nVal;
    }

    public int getTraceFlag() {
        return _nTraceFlag;
    }

    /**
     * Stores the level and also passes it to SipCoreUtils.SetAndroidTraceFlag, so the utility
     * layer gets the same value.
     */
    public void setTraceFlag(int nTraceFlag) {
        _nTraceFlag = nTraceFlag;
        SipCoreUtils.SetAndroidTraceFlag(nTraceFlag);
    }

    public int getSipEncryptType() {
        return _nSipEncryptType;
    }

    public void setSipEncryptType(int nSipEncryptType) {
        _nSipEncryptType = nSipEncryptType;
    }

    public int getFileFlag() {
        return _nFileFlag;
    }

    /**
     * Called by the constructor as well, so the field and SipCoreUtils hold the same flag from the
     * start.
     */
    public void setFileFlag(int nFileFlag) {
        _nFileFlag = nFileFlag;
        SipCoreUtils.SetAndroidFileFlag(nFileFlag);
    }

    public boolean getSipService() {
        return _bSipService;
    }

    public void setSipService(boolean bSipService) {
        _bSipService = bSipService;
    }

    public boolean getWakeUpApp() {
        return _bWakeUpApp;
    }

    public void setWakeUpApp(boolean bWakeUpApp) {
        _bWakeUpApp = bWakeUpApp;
    }

    public String getSurpportCodecs() {
        return _strSurpportCodec;
    }

    /**
     * A pipe-separated string such as the default "0|8|102|120", stored as given. It is not
     * checked against the list that getAllSurpportCodecs returns.
     */
    public void setSurpportCodecs(String strCodecs) {
        _strSurpportCodec = strCodecs;
    }

    public String getSurpportVCodecs() {
        return _strSurpportVCodec;
    }

    /**
     * Same pipe-separated form as the audio list, with the default "100|127".
     */
    public void setSurpportVCodecs(String strCodecs) {
        _strSurpportVCodec = strCodecs;
    }

    public int getDefaultCodec() {
        return _nDefaultCodec;
    }

    public void setDefaultCodec(int nDefVal) {
        _nDefaultCodec = nDefVal;
    }

    public int getDefaultVCodec() {
        return _nDefaultVCodec;
    }

    public void setDefaultVCodec(int nDefVal) {
        _nDefaultVCodec = nDefVal;
    }

    /**
     * Paired with setDefaultIP: the flag and the address are stored separately and are not checked
     * against each other here.
     */
    public void setOutDefaultIP(boolean bOut) {
        _bOuterIp = bOut;
    }

    public boolean getOutDefaultIP() {
        return _bOuterIp;
    }

    public void setDefaultIP(String strIP) {
        _strDefaultIP = strIP;
    }

    public String getDefaultIP() {
        return _strDefaultIP;
    }

    /**
     * Returns the internal array itself, so writes by the caller change this configuration's list.
     * The same holds for the video codec and resolution getters.
     */
    public String[] getAllSurpportCodecs() {
        return _strAllSurpportCodecs;
    }

    public String[] getAllSurpportVCodecs() {
        return _strAllSurpportVCodecs;
    }

    public String[] getVideoResolution() {
        return _arrVideoResolution;
    }

    /**
     * Out-of-range indexes are ignored. With four resolutions, 4 or -1 leaves the previous index
     * in place.
     */
    public void setVideoResolution(int nIndex) {
        if (nIndex >= 0 && nIndex < _arrVideoResolution.length)
            _nSelectResolutionIndex = nIndex;
    }

    public int getVideoResolutionIndex() {
        return _nSelectResolutionIndex;
    }

    /**
     * Stored as given, null by default; the remote surface setter below works the same way.
     */
    public void setVideoLocalSurface(ViewGroup llView) {
        _llLocalSurface = llView;
    }

    public ViewGroup getVideoLocalSurface() {
        return _llLocalSurface;
    }

    public void setVideoRemoteSurface(ViewGroup llView) {
        _llRemoteSurface = llView;
    }

    public ViewGroup getVideoRemoteSurface() {
        return _llRemoteSurface;
    }

    public void setSurpportVedio(boolean bSupport) {
        _bSurpportVedio = bSupport;
    }

    public boolean getSurpportVedio() {
        return _bSurpportVedio;
    }

    public void setAutoRegister(boolean bAutoRegister) {
        _bAutoRegister = bAutoRegister;
    }

    public boolean getAutoRegister() {
        return _bAutoRegister;
    }

    /**
     * Stored as given; the constructor sets TransferMode_Udp first.
     */
    public void setSocketTransferMode(SipCoreEvent.TransferMode nMode) {
        _nSocketMode = nMode;
    }

    public SipCoreEvent.TransferMode getSocketTransferMode() {
        return _nSocketMode;
    }

    public String getXPath() {
        return _strXPath;
    }

    public void setXPath(String strXPath) {
        _strXPath = strXPath;
    }

    public SipCoreEvent.TimerType getTimerType() {
        return _timerType;
    }

    public void setTimerType(SipCoreEvent.TimerType nType) {
        _timerType = nType;
    }

    public boolean getAgcEnable() {
        return _bAudioAgc;
    }

    public void setAgcEnable(boolean bAgc) {
        _bAudioAgc = bAgc;
    }

    public boolean getNsEnable() {
        return _bAudioNs;
    }

    public void setNsEnable(boolean bNs) {
        _bAudioNs = bNs;
    }

    public boolean getEcEnable() {
        return _bAudioEc;
    }

    public void setEcEnable(boolean bEc) {
        _bAudioEc = bEc;
    }

    public boolean getCallStatics() {
        return _bGetCallStatics;
    }

    public void setCallStatics(boolean bVal) {
        _bGetCallStatics = bVal;
    }

    public boolean getLoadSingleMediaLib() {
        return _bLoadSingleMediaLib;
    }

    public void setLoadSingleMediaLib(boolean bVal) {
        _bLoadSingleMediaLib = bVal;
    }

    public void setLogPath(String strVal) {
        _strLogPath = strVal;
    }

    public String getLogPath() {
        return _strLogPath;
    }

    public void setCheckUpdConnect(boolean bVal) {
        _bCheckUpdConnect = bVal;
    }

    public boolean getCheckUpdConnect() {
        return _bCheckUpdConnect;
    }

    /**
     * Backup entry accessors. An empty host or domain, or port 0, makes getSelectServer fall back
     * to main.
     */
    public String getBackServer() {
        return _oSipServerInfo.sipBackServer;
    }

    public void setBackServer(String strServer) {
        _oSipServerInfo.sipBackServer = strServer;
    }

    public String getBackDomain() {
        return _oSipServerInfo.sipBackDomain;
    }

    public void setBackDomain(String strDomain) {
        _oSipServerInfo.sipBackDomain = strDomain;
    }

    public int getBackServerPort() {
        return _oSipServerInfo.sipBackPort;
    }

    public void setBackServerPort(int nServerPort) {
        _oSipServerInfo.sipBackPort = nServerPort;
    }

    /**
     * Stored as given; getContext returns null until this is called.
     */
    public void setContext(Context ctx){
        _ct = ctx;
    }

    public Context getContext(){
        return _ct;
    }

    /**
     * Chooses an entry through getSelectServer, then resolves that entry's host with
     * GetInetAddress, so each call blocks for about 500 ms. Example: bRandom false, bUserSipServer
     * false and a complete backup give the backup host's address, the backup domain and the backup
     * port as the used values. A null bRandom throws when it is unboxed.
     */
    public void SelectServer(Boolean bRandom){
        _oSipServerInfo.getSelectServer(bRandom);
        if(_oSipServerInfo.bUserSipServer){
            _strServer = GetInetAddress(_oSipServerInfo.sipServer);
            // When the lookup yields nothing, the entry's own domain is used as the host instead.
            if(TextUtils.isEmpty(_strServer)){
                _strServer = _oSipServerInfo.sipDomain;
            }
            _strDomain = _oSipServerInfo.sipDomain;
            _nServerPort = _oSipServerInfo.sipPort;
        }
        else{
            _strServer = GetInetAddress(_oSipServerInfo.sipBackServer);
            if(TextUtils.isEmpty(_strServer)){
                _strServer = _oSipServerInfo.sipBackDomain;
            }
            _strDomain = _oSipServerInfo.sipBackDomain;
            _nServerPort = _oSipServerInfo.sipBackPort;
        }
    }

    /**
     * Returns the live SipServerInfo, so changes made through it affect later SelectServer calls.
     */
    public SipServerInfo getServerInfo(){
        return _oSipServerInfo;
    }

    /**
     * Empty until SelectServer runs; after that it holds an address or the entry's domain.
     */
    public String getUsedServer(){
        return _strServer;
    }
    public String getUsedDomain(){
        return _strDomain;
    }
    /**
     * Returns 5066 until SelectServer copies the chosen entry's port.
     */
    public int getUsedServerPort(){
        return _nServerPort;
    }

    //基础信息
    private String[] _strAllSurpportCodecs = new String[0];//All surpport codecs
    private String[] _strAllSurpportVCodecs = new String[0];//All surpport video codecs

    private boolean _bSipService = true;//是否支持SIP服务 默认是支持的
    private boolean _bWakeUpApp = false;//处理呼叫时APP是否使用自启动

    //vedio info
    private ViewGroup _llRemoteSurface = null;//远端视频surface
    private ViewGroup _llLocalSurface = null;//本地视频surface
    private boolean _bSurpportVedio = false;//default disable video
    private String[] _arrVideoResolution;//all surpport resolutions
    private int _nSelectResolutionIndex;//选择的resolution

    //register info
    private boolean _bAutoRegister = true;//default auto register

    //audio
    private boolean _bAudioAgc = true;//是否支持AGC
    private boolean _bAudioNs = true;//是否支持NS
    private boolean _bAudioEc = true;//是否支持EC

    private boolean _bGetCallStatics = false;//是否获取通话统计信息
    private boolean _bLoadSingleMediaLib = false;//是否只加载单个媒体动态库
    private boolean _bCheckUpdConnect = false; //设置是否检测与服务器UPD连接

    private Context _ct = null;

    //外网IP
    private boolean _bOuterIp = false;//是否外网IP
    private String _strDefaultIP = "";//外网IP使用的IP

    /**
     * Written only by SelectServer, with the resolved address or the entry's domain when
     * resolution gives nothing.
     */
    private String _strServer = "";//服务器
    private String _strDomain = "";//system domain
    private String _strNumber = "";//number
    private String _strPassWord = "";//password
    private String _strAuthName = "";//authName
    private String _strXPath = "";//XPath

    private int _nAuthType = 1;//认证类型
    /**
     * Replaced by SelectServer with the chosen entry's port.
     */
    private int _nServerPort = 5066;//服务器相应端口

    private int _nSipHeartBeatInterval = 30;//sip 心跳获取时间间隔
    private int _nSipHeartBeatType = 0;//sip 心跳种类

    /**
     * Default list in the same pipe-separated form that setSurpportCodecs takes.
     */
    private String _strSurpportCodec = "0|8|102|120";//支持的编码格式
    private String _strSurpportVCodec = "100|127";//支持的编码格式
    private int _nDefaultCodec = 0;//默认支持的编码
    private int _nDefaultVCodec = 128;//默认支持的编码

    /**
     * Set to an empty string by the constructor, as is _strRouteKey below.
     */
    private String _strServiceKey;//服务键
    private String _strRouteKey;//路由键

    private String _strLogPath;//日志路径
    private SipCoreEvent.MediaType _mediaType = SipCoreEvent.MediaType.RTPVoice;//RTP voice
    private SipCoreEvent.VideoMode _videoMode = SipCoreEvent.VideoMode.Webrtc_Fit; //视频解码参数相关

    /**
     * Set to TimerType_tasktime by the constructor.
     */
    private SipCoreEvent.TimerType _timerType;//定时器类型

    private int _nTraceFlag = 0;//日志log等级 默认最小等级
    /**
     * Set to 0 by the constructor through setFileFlag.
     */
    private int _nFileFlag;//日志是否输出到文件
    private int _nSipEncryptType = 0;//sip信令是否加密 默认否

    /**
     * Set to TransferMode_Udp by the constructor.
     */
    private SipCoreEvent.TransferMode _nSocketMode;//是否使用websocket方式连接socket 默认否
}
