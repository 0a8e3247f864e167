/*
 * Drives a SIP call stack (SipCoreImpl) and its media engines through one shared object.
 * Application calls such as Initial, Register, DoCall and TerminateCall pass a readiness check and
 * go into the stack. The stack answers through an anonymous SipCoreListener, which updates the
 * shared SipCoreCall record and forwards state to the registered SipCoreEvent on the Handler's
 * thread. Media work goes to MediaCtrl for plain RTP or to WebRTCCtrl for WebRTC, chosen by the
 * configured or negotiated media type. SipCoreTimer callbacks pump the stack, repeat ring tones,
 * watch the local IP and poll call statistics. Initial must run first; until it has, most calls
 * return false or do nothing.
 */
package com.bravezo.siphone.core;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.bravezo.cinrtp.MediaCtrl;
import com.bravezo.siphone.core.SipCoreEvent.CallEndCause;
import com.bravezo.siphone.core.SipCoreEvent.CallState;
import com.bravezo.siphone.core.SipCoreEvent.MediaState;
import com.bravezo.siphone.core.SipCoreEvent.MediaType;
import com.bravezo.siphone.core.SipCoreEvent.RegistrationState;
import com.bravezo.siphone.core.SipCoreEvent.TimerType;
import com.bravezo.siphone.util.BitmapUtil;
import com.bravezo.siphone.websocket.InitConnectEvent;
import com.bravezo.siphone.websocket.NetConnectEvent;
import com.bravezo.siphone.websocket.WebSocketCtrl;
import com.bravezo.webrtc.RTCVideoConfiguration;
import com.bravezo.webrtc.RTCVideoConfiguration.VIDEO_MODE;
import com.bravezo.webrtc.WebRTCClient.AudioStatInfo;
import com.bravezo.webrtc.WebRTCClient.IWebRTCRTPEvent;
import com.bravezo.webrtc.WebRTCClient.VideoStatInfo;
import com.bravezo.webrtc.WebRTCCtrl;

import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.CaptureRawFrame;

/**
 * Callers reach this class only through instance(), so every listener, timer and receiver works on
 * the same _call and _cfg objects.
 */
public class SipCoreCenter {
    /**
     * Created lazily by instance() and never cleared here, so UnInitial leaves the same object in
     * place for a later Initial.
     */
    private static SipCoreCenter _instance = null;
    private SipCoreConfig _cfg = new SipCoreConfig();
    /**
     * Application listener. Every notifier checks it for null and skips the callback when it is
     * unset.
     */
    private SipCoreEvent _callBackEvent = null;
    private NetConnectEvent _netBackEvent = null;
    private InitConnectEvent _initBackEvent = null;
    private CameraEvent _cameraBackEvent =null;
    /**
     * Null until CreateCoreImplement runs, and null again after ReleaseCoreImplement. Most public
     * methods reach it only after IsServerReady() is true.
     */
    private SipCoreImpl _sipCoreImp = null;
    /**
     * Mutable call record shared by the stack listener, the media callbacks, the timers and the
     * posted notifier runnables. It is reused across calls rather than recreated.
     */
    private SipCoreCall _call = new SipCoreCall();
    /**
     * Set true only at the end of the full Initial path, and cleared by UnInitial and
     * ReleaseCoreImplement. It gates almost every public method.
     */
    private boolean _bReady = false;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that first
     * calls instance(). All application callbacks posted through it run on that thread.
     */
    private Handler _mHandler = new Handler();
    private MediaCtrl _mediaCtrl = null;
    /**
     * Toggled by SetSpeakMode and reset to false when a call ends or fails. updateAudioSpeaker
     * reads it first when choosing the output route.
     */
    private boolean _speakerEnabled = false;
    /**
     * Partial (CPU only) wake lock. It is created lazily on the first incoming ring, and only when
     * Initial obtained _mPowerManager.
     */
    private PowerManager.WakeLock _mCallWakeLock = null;
    private PowerManager _mPowerManager = null;
    private WebRTCCtrl _webrtcCtrl = null;
    private WebSocketCtrl _webSocketCtrl = null;
    /**
     * Screen capture result saved by Share. OnWebrtcDeal hands it to WebRTCCtrl when the stack
     * later reports a "share" operation.
     */
    private Intent _mediaProjectionData;
    // headset
    private BroadcastReceiver _headsetListener;
    /**
     * Updated by the headset receiver. When true and the speaker is off, Bluetooth SCO is stopped.
     */
    private boolean _headsetPluggedIn;
    // bluetooth
    private BroadcastReceiver _bluetoothListener;
    /**
     * Seeded from SipCoreUtils.isBTConnected() at bind time, then changed only by Bluetooth
     * adapter STATE_ON and STATE_OFF broadcasts.
     */
    private boolean _bluetoothPluggedIn;
    // timer
    private SipCoreTimer _sipTimer = new SipCoreTimer();
    /**
     * Ring-tone repeat state, read by the WavPlayerTimeOutEventID timer and armed by
     * OnVoicePlayReportEvent.
     */
    private TimerInfoInfo _sipTimerInfo = new TimerInfoInfo();
    // end timer
    private int WavPlayerTimeOutEventID = 2000;
    private int NetDeTimeOutEventID = 2001;
    private int SIPSTACK_ITERATE_EventID = 2002;
    private int GET_CALLSTATICS_EventID = 2004;
    /**
     * The value is 0 or 1. TerminateCall, RejectCall and Share set it before connection; the end
     * and error handlers reset it.
     */
    private int _bOperateTerminate = 0; // 主动挂机原因只会来自客户端终止CALL
    /**
     * Tag passed to PowerManager.newWakeLock for the ring wake lock.
     */
    private String _OnTagRing = "onRing";
    /**
     * Lazily creates the single instance on first use; later calls return that same object.
     */
    public static final SipCoreCenter instance()
    {
        if( _instance == null )
            _instance = new SipCoreCenter();
        return _instance;
    }
    /**
     * Replaces the application listener. Posted runnables read _callBackEvent when they run, so
     * they use whichever listener is set at that moment.
     */
    public void SetEventEntrance(SipCoreEvent event)
    {
        _callBackEvent = event;
    }
    /**
     * Returns the live config object, not a copy. Initial, Register and UdpStatusCheck pass this
     * same object to the stack through setConfig.
     */
    public SipCoreConfig GetSipConfig()
    {
        return _cfg;
    }
    /**
     * Returns the shared call record itself, which the stack callbacks keep mutating.
     */
    public SipCoreCall GetSipCallInfo()
    {
        return _call;
    }
    public boolean IsServerReady()
    {
        return _bReady;
    }

    /**
     * This and the Set* methods below do nothing before Initial has finished, so settings must be
     * applied after a successful Initial.
     */
    public void SetTraceFlag(int mask)
    {
        if( !IsServerReady() )
            return;
        _sipCoreImp.SetDebugFlag(mask);
    }
    public void SetHeartBeatInterval(int interval){
        if( !IsServerReady() )
            return;
        _sipCoreImp.SetHeartBeatInterval(interval);
    }
    public void SetHeartBeatType(int type){
        if( !IsServerReady() )
            return;
        _sipCoreImp.SetHeartBeatType(type);
    }
    public void SetSurpportCodecs(String sCodec)
    {
        if( !IsServerReady() )
            return;
        _sipCoreImp.SetSurpportCodec(sCodec);
    }

    public void SetSurpportVCodecs(String sCodec)
    {
        if( !IsServerReady() )
            return;
        _sipCoreImp.SetSurpportVCodec(sCodec);
    }
    /**
     * Destroys and rebuilds an existing MediaCtrl, so MediaCtrl.Create runs again with the video
     * flag IsSurpportVedio() reads from the config at that moment. When no controller is bound,
     * none is created here.
     */
    public void SetSurpportVedio(boolean bSurpport)
    {
        if( !IsServerReady() )
            return;
        _sipCoreImp.SetSurpportVedio(bSurpport);
        SipCoreUtils.log(4, "sipcore-android", String.format("SetSurpportVedio(%d)\n",bSurpport?1:0));
        if( _mediaCtrl != null )
        {
            _mediaCtrl.Destory();
            _mediaCtrl = null;
            this.BindMediaCtrl(SipCoreUtils.getInstance().GetContent());
        }
    }

    public void SetMeidaType(SipCoreEvent.MediaType type)
    {
        if( !IsServerReady() )
            return;
        _sipCoreImp.SetMeidaType(type);
        SipCoreUtils.log(4, "sipcore-android", String.format("SetMeidaType(%s)\n",type.toString()));
    }
    /**
     * These three audio-processing toggles act only on the RTP MediaCtrl. They are ignored when it
     * is not bound, for example when only the WebRTC library is loaded.
     */
    public void setAgcEnable(boolean enable)
    {
        if(_mediaCtrl != null){
            SipCoreUtils.log(4, "sipcore-android", String.format("setAgcEnable(%s)\n",enable?"true":"false"));
            _mediaCtrl.setAgcEnabled(enable);
        }
    }

    public void setNsEnable(boolean enable)
    {
        if(_mediaCtrl != null){
            SipCoreUtils.log(4, "sipcore-android", String.format("setNsEnable(%s)\n",enable?"true":"false"));
            _mediaCtrl.setNsEnabled(enable);
        }
    }

    public void setEcEnable(boolean enable)
    {
        if(_mediaCtrl != null){
            SipCoreUtils.log(4, "sipcore-android", String.format("setEcEnable(%s)\n",enable?"true":"false"));
            _mediaCtrl.setEcEnabled(enable);
        }
    }
    /**
     * Calls the listener directly on the caller's thread, unlike the other notifiers, which post
     * to _mHandler.
     */
    public void InvokeDebugEvent(String sType, String sSubType, String sMessage)
    {
        if( _callBackEvent == null )
            return;
        _callBackEvent.onDebugEvent(sType, sSubType, sMessage);
    }
    /**
     * Reports the result to the listener as message code 100 on the handler thread. The log line
     * is written even when no listener is set.
     */
    public void SendUploadFileResult(final String strResult)
    {
        final int code = 100;
        SipCoreUtils.log(4, "sipcore-android", String.format("OnMessageEvent(%s,%d,%s)\n","",code,strResult));
        if( _callBackEvent == null )
            return;
        _mHandler.post(new Runnable() {
            public void run() {
                _callBackEvent.onMessage(code, strResult);
            }
        });
    }
    /**
     * Works in two modes. On the first call the instance is not ready, so CreateCoreImplement
     * builds the stack. Because that does not set _bReady, control falls through to the full path:
     * wake-lock setup, headset and Bluetooth receivers, stack initialize, optional iterate timer,
     * media binding, then _bReady = true. When already ready, only the context, local IP, server
     * selection, stack initialize and iterate timer are redone. Returns true only when
     * initialize() returned 0.
     */
    public boolean Initial( Context context )
    {
        SipCoreUtils.log(4, "sipcore-android", String.format("Initial()\n"));
        if( !this.IsServerReady() )
        {
            CreateCoreImplement();
        }
        if( this.IsServerReady() )
        {
            SipCoreUtils.getInstance().SetContent(context);
            int iRet = 0;
            this.UpdateLocalIpAddress();
            // Server selection is refreshed with SelectServer(true) before the config reaches the
            // stack; UdpStatusCheck uses SelectServer(false) after switching servers.
            _cfg.SelectServer(true);
            _sipCoreImp.setConfig(_cfg);
            iRet = _sipCoreImp.initialize();
            // With the handle timer type, a _sipTimer callback with period 100 pumps the stack.
            // Each tick re-checks the stack's own real timer type and stays idle if it differs.
            if( _cfg.getTimerType() == TimerType.TimerType_handle )
            {
                SipCoreUtils.log(4, "sipcore-android", "Start HanderTimer\n");
                _sipTimer.setTimer(SIPSTACK_ITERATE_EventID,100,new SipCoreTimer.ITimer() {
                    public void onTimer(int timerID)
                    {
                        if( _sipCoreImp != null )
                        {
                            if( _sipCoreImp.GetRealTimeType() == TimerType.TimerType_handle )
                                _sipCoreImp.sipCoreIterate();
                        }
                    }
                });
            }
            return iRet == 0;
        }
        SipCoreUtils.getInstance().SetContent(context);
        // The power manager is fetched only when wake-up is configured. Without it, no ring wake
        // lock is ever created.
        if( _cfg.getWakeUpApp() )
        {
            if(_mPowerManager == null)
                _mPowerManager = (PowerManager)context.getSystemService(android.content.Context.POWER_SERVICE);
        }
        this.BindHeadSet(context);
        this.BindBlueTooth(context);
        // launch
        int iRet = 0;
        this.UpdateLocalIpAddress();
        _cfg.SelectServer(true);
        _sipCoreImp.setConfig(_cfg);
        iRet = _sipCoreImp.initialize();
        if( _cfg.getTimerType() == TimerType.TimerType_handle )
        {
            SipCoreUtils.log(4, "sipcore-android", "Start HanderTimer2\n");
            _sipTimer.setTimer(SIPSTACK_ITERATE_EventID,100,new SipCoreTimer.ITimer() {
                public void onTimer(int timerID)
                {
                    if( _sipCoreImp != null )
                    {
                        if( _sipCoreImp.GetRealTimeType() == TimerType.TimerType_handle )
                            _sipCoreImp.sipCoreIterate();
                    }
                }
            });
        }
        SipCoreUtils.log(4, "sipcore-android", "_sipCoreImp.initialize finish\n");
        // Media controllers are bound after the stack is initialized. Each Bind* returns early
        // when the single-library option excludes it.
        this.BindMediaCtrl(context);
        this.BindWebrtcCtrl(context);
        SipCoreUtils.log(4, "sipcore-android", "BindWebrtcCtrl finish\n");
        // Readiness is raised last, so a Register issued before this point takes the delayed retry
        // branch.
        _bReady = true;
        return iRet == 0;
    }
    /**
     * External pump for the outside timer type. It does nothing for the handle type, which the
     * internal 100-period timer drives, so for a given type only one of the two drivers calls
     * sipCoreIterate.
     */
    public void Iterate()
    {
        if( this.IsServerReady() && _sipCoreImp != null )
        {
            if( _sipCoreImp.GetRealTimeType() == TimerType.TimerType_outside )
                _sipCoreImp.sipCoreIterate();
        }
    }

    /**
     * Clears readiness, then releases the stack, media controller, receivers and iterate timer.
     * Returns true even when nothing was initialized.
     */
    public boolean UnInitial()
    {
        if( this.IsServerReady() )
        {
            _bReady = false;
            this.ReleaseCoreImplement();
        }
        return true;
    }
    /**
     * Refreshes the config's default IP from the device, unless getOutDefaultIP() is set, in which
     * case the configured value is kept.
     */
    private void UpdateLocalIpAddress()
    {
        if( _cfg.getOutDefaultIP() )
            return;
        _cfg.setDefaultIP(SipCoreUtils.getInstance().getLocalIpAddress());
    }


    /**
     * On success the state becomes RegistrationProgress and is reported at once; the final Ok,
     * Cleared or Failed state arrives later through OnClientStatusChangeEvent. When not ready, the
     * method returns false and the retry runs on a java.util.Timer thread, not the handler thread.
     * If the instance is still not ready after 200 ms, nothing more happens.
     */
    public boolean Register()
    {
        if( !this.IsServerReady() )
        {
            // retry once after a short delay in case initialization is still in progress
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("SipCoreCenter","IsServerReady()..."+IsServerReady());

                    if( IsServerReady() )
                    {
                        UpdateLocalIpAddress();
                        _sipCoreImp.setConfig(_cfg);
                        _sipCoreImp.Register();
                        _call.regState = SipCoreEvent.RegistrationState.RegistrationProgress;
                        invokeRegStatus();
                    }
                }
            },200 );
            return false;
        }
        this.UpdateLocalIpAddress();
        _sipCoreImp.setConfig(_cfg);
        _sipCoreImp.Register();
        _call.regState = SipCoreEvent.RegistrationState.RegistrationProgress;
        invokeRegStatus();
        return true;
    }

    /**
     * Only asks the stack to unregister. The registration state changes when the stack reports the
     * new status code.
     */
    public boolean UnRegister()
    {
        if( !this.IsServerReady() )
            return false;
        _sipCoreImp.UnRegister();
        return true;
    }

    /**
     * Returns true whenever the instance is ready, whatever Disconnect returned. Example: an
     * outgoing call is ringing and the user hangs up, so the flag becomes 1. OnSessionEndEvent
     * then finds the state is not Connected and records RejectCall. If the remote side drops it
     * instead, the flag stays 0 and NoAnswerCall is recorded.
     */
    public boolean TerminateCall()
    {
        if( !this.IsServerReady() )
            return false;
        if( _call.callState != SipCoreEvent.CallState.Connected )
        {
            this._bOperateTerminate = 1;
        }
        int iRet = _sipCoreImp.Disconnect();
        SipCoreUtils.log(4, "sipcore-android", String.format("TerminateCall(%d)\n",iRet));
        if( iRet == -1 )
        {
            this._bOperateTerminate = 0;
        }
        return true;
    }

    /**
     * Sets the flag unconditionally, because a reject always happens before connection. As in
     * TerminateCall, a -1 result rolls the flag back to 0.
     */
    public boolean RejectCall(String sCurID)
    {
        if( !this.IsServerReady() )
            return false;
        this._bOperateTerminate = 1;
        int iRet = _sipCoreImp.Reject(sCurID);
        SipCoreUtils.log(4, "sipcore-android", String.format("Reject(%d)\n",iRet));
        if( iRet == -1 )
            this._bOperateTerminate = 0;
        return true;
    }

    /**
     * Answers the call the stack tracks as current; the connection is reported later by
     * OnSessionConnectedEvent.
     */
    public boolean PickupCall()
    {
        if( !this.IsServerReady() )
            return false;
        _sipCoreImp.Answer();
        SipCoreUtils.log(4, "sipcore-android", "Answer\n");
        return true;
    }

    /**
     * An empty id from the stack means no call was started: the method returns false and leaves
     * _call unchanged. A non-empty id records the number and id, sets OutgoingProgress and
     * notifies the listener.
     */
    public boolean DoCall( String sPhone,String sOption )
    {
        SipCoreUtils.log(4, "sipcore-android", String.format("DoCall IsServerReady(%s)\n",this.IsServerReady()));
        if( !this.IsServerReady() )
            return false;
        String strCID = "";
        strCID = _sipCoreImp.DoCall(sPhone,sOption);
        SipCoreUtils.log(4, "sipcore-android", String.format("DoCall strCID(%s)\n",strCID));
        if( !strCID.equals("") )
        {
            _call.sNum = sPhone;
            _call.sCurID = strCID;
            _call.callState = SipCoreEvent.CallState.OutgoingProgress;
            invokeCallStatus();
            return true;
        }
        return false;
    }

    /**
     * Accepted only when ready, video support is on and the configured media type is WebRTC. The
     * projection data is kept for OnWebrtcDeal. Returns true once the request is passed on,
     * whatever Share returned.
     */
    public boolean Share( String sShare,Intent data )
    {
        if( !this.IsServerReady() )
            return false;
        if( !this.IsSurpportVedio() )
        {
            return false;
        }
        if( _cfg.getMeidaType() != SipCoreEvent.MediaType.WebrtcVoice )
        {
            return false;
        }
        // As in TerminateCall, a Share issued before the call is connected marks the flag, so an
        // end before connection is recorded as RejectCall.
        if( _call.callState != SipCoreEvent.CallState.Connected )
        {
            this._bOperateTerminate = 1;
        }
        _mediaProjectionData = data;
        int iRet = _sipCoreImp.Share(sShare);
        SipCoreUtils.log(4, "sipcore-android", String.format("Share(%d)\n",iRet));
        return true;
    }
    /**
     * Forwards tag and description to the stack without a readiness check; returns 0 on every
     * path.
     */
    public int SetMediaConsultationResult(String tag,String desc)
    {
        _sipCoreImp.SetAgoraVoiceResponse(tag, desc);
        return 0;
    }
    /**
     * Flips the speaker flag, reroutes audio at once and returns the new state. Starting from
     * false, the first call returns true and turns the speakerphone on.
     */
    public boolean SetSpeakMode( )
    {
        _speakerEnabled =! _speakerEnabled;
        this.updateAudioSpeaker();
        return _speakerEnabled;
    }
    /**
     * Camera switching goes to MediaCtrl for RTP and to WebRTCCtrl for WebRTC. Only the RTP branch
     * returns true; the WebRTC branch switches the camera and then reaches return false.
     */
    public boolean ChangeCamera()
    {
        if( !this.IsServerReady() )
            return false;
        if( _cfg.getMeidaType() == SipCoreEvent.MediaType.RTPVoice )
        {
            if( _mediaCtrl == null )
                return false;
            SipCoreUtils.log(4, "sipcore-android", String.format("ChangeCamera()"));
            _mediaCtrl.changeCamera();
            return true;
        }else if( _cfg.getMeidaType() == SipCoreEvent.MediaType.WebrtcVoice )
        {
            if( _webrtcCtrl == null )
                return false;
            SipCoreUtils.log(4, "sipcore-android", String.format("ChangeCamera()"));
            _webrtcCtrl.ChangeCamera();
        }
        return false;
    }
    /**
     * For RTP, both send and receive are set and true is returned. For WebRTC, only bSendAudio is
     * applied and the method then returns false.
     */
    public boolean SetAudioPlay(boolean bSendAudio,boolean bRecvAudio)
    {
        if( !this.IsServerReady() )
            return false;
        if( _cfg.getMeidaType() == SipCoreEvent.MediaType.RTPVoice )
        {
            if( _mediaCtrl == null )
                return false;
            SipCoreUtils.log(4, "sipcore-android", String.format("SetAudioPlay(%d,%d)\n",bSendAudio?1:0,bRecvAudio?1:0));
            _mediaCtrl.setSendAudio(bSendAudio);
            _mediaCtrl.setRecvAudio(bRecvAudio);
            return true;
        }else if( _cfg.getMeidaType() == SipCoreEvent.MediaType.WebrtcVoice )
        {
            if( _webrtcCtrl == null )
                return false;
            SipCoreUtils.log(4, "sipcore-android", String.format("setSendRecvVideo(%d,%d)\n",bSendAudio?1:0,bRecvAudio?1:0));
            _webrtcCtrl.setSendAudio(bSendAudio);
        }
        return false;
    }
    /**
     * Uses two independent ifs rather than else-if. Returns true when ready and the selected
     * controller exists, including when the media type is neither RTP nor WebRTC.
     */
    public boolean SetVedioPlay(boolean bSendVedio,boolean bRecvVedio)
    {
        if( !this.IsServerReady() )
            return false;
        if( _cfg.getMeidaType() == SipCoreEvent.MediaType.RTPVoice )
        {
            if( _mediaCtrl == null )
                return false;
            SipCoreUtils.log(4, "sipcore-android", String.format("SetVedioPlay(%d,%d)\n",bSendVedio?1:0,bRecvVedio?1:0));
            _mediaCtrl.setSendVideo(bSendVedio);
            _mediaCtrl.setReceiveVideo(bRecvVedio);
        }
        if( _cfg.getMeidaType() == SipCoreEvent.MediaType.WebrtcVoice )
        {
            if( _webrtcCtrl == null )
                return false;
            SipCoreUtils.log(4, "sipcore-android", String.format("setSendRecvVideo(%d,%d)\n",bSendVedio?1:0,bRecvVedio?1:0));
            _webrtcCtrl.setSendRecvVideo(bSendVedio,bRecvVedio);
        }
        return true;
    }

    /**
     * Both values are forwarded unchanged to the stack.
     */
    public boolean SendDtmf(int dtmf,int inbandflag)
    {
        if( !this.IsServerReady() )
            return false;
        SipCoreUtils.log(4, "sipcore-android", String.format("sendDtmf(%d,%d)\n",dtmf,inbandflag));
        _sipCoreImp.SendDtmf(dtmf, inbandflag);
        return true;
    }
    public boolean SendMessage(String sMsg)
    {
        if( !this.IsServerReady() )
            return false;
        SipCoreUtils.log(4, "sipcore-android", String.format("SendMessage(%s)\n",sMsg));
        _sipCoreImp.SendMessage(sMsg);
        return true;
    }
    public boolean SendInfo(String sType,String sMsg)
    {
        if( !this.IsServerReady() )
            return false;
        SipCoreUtils.log(4, "sipcore-android", String.format("SendInfo(%s,%s)\n",sType,sMsg));
        _sipCoreImp.SendInfo(sType, sMsg);
        return true;
    }
    /**
     * The flag becomes the string passed to the stack: true gives "video", false gives "audio".
     * The "update" branch of OnWebrtcDeal tests for the same "audio" word.
     */
    public boolean Update(boolean bVideo)
    {
        if( !this.IsServerReady() )
            return false;
        String sType = "audio";
        if( bVideo )
            sType = "video";
        SipCoreUtils.log(4, "sipcore-android", String.format("Update(%s)\n",sType));
        _sipCoreImp.Update(sType);
        return true;
    }
    /**
     * Screen recording runs as its own call leg. Legs whose id contains "screen" are reported
     * through onScreenRecord("begin"/"end") instead of changing _call.
     */
    public boolean StartScreenRecord()
    {
        if( !this.IsServerReady() )
            return false;
        SipCoreUtils.log(4, "sipcore-android", "StartScreenRecord()\n");

        _sipCoreImp.StartScreenRecord();
        return true;
    }
    public boolean StopScreenRecord(String sid)
    {
        if( !this.IsServerReady() )
            return false;
        SipCoreUtils.log(4, "sipcore-android", "StopScreenRecord()\n");
        _sipCoreImp.StopScreenRecord(sid);
        return true;
    }
    /**
     * Returns an empty string before Initial has finished; GetMediaTypeFromSdp treats an empty
     * value as no media.
     */
    public String GetSpKey(String key  )
    {
        if( !this.IsServerReady() )
            return "";
        SipCoreUtils.log(4, "sipcore-android", String.format("GetSpKey(%s)\n",key));
        return _sipCoreImp.GetSpKey(key);
    }

    /**
     * Reports RegistrationNone while not ready; otherwise returns the last state stored in _call
     * by Register or OnClientStatusChangeEvent.
     */
    public RegistrationState GetUAState()
    {
        if( !this.IsServerReady() )
            return SipCoreEvent.RegistrationState.RegistrationNone;
        return _call.regState;
    }

    /**
     * Re-applies the remote and local surfaces from the config to the controller matching the
     * configured media type. Does nothing when video support is off.
     */
    public void UpdateView()
    {
        if( !this.IsSurpportVedio() )
        {
            return;
        }
        if( _cfg.getMeidaType() == SipCoreEvent.MediaType.RTPVoice )
        {
            if( _mediaCtrl != null )
            {
                _mediaCtrl.setVideoView(this.GetSipConfig().getVideoRemoteSurface(), this.GetSipConfig().getVideoLocalSurface());
            }
        }
        else if( _cfg.getMeidaType() == SipCoreEvent.MediaType.WebrtcVoice )
        {
            if( _webrtcCtrl != null )
            {
                _webrtcCtrl.SetVideoView(this.GetSipConfig().getVideoRemoteSurface(), this.GetSipConfig().getVideoLocalSurface());
            }
        }
    }
    public void SoundStopRightNow()
    {
        SipCoreUtils.getInstance().SoundStopRightNow();
    }

    /**
     * Reads the config's video flag on each call rather than caching it.
     */
    private boolean IsSurpportVedio()
    {
        return this.GetSipConfig().getSurpportVedio();
    }

    /**
     * Builds the stack once and returns at once if it already exists. It creates the listener that
     * turns stack events into _call updates and callbacks, and constructs SipCoreImpl with it and
     * the configured timer type. It then schedules the ring-tone, IP-watch and statistics timers
     * and gives the network and init listeners to WebSocketCtrl. Because those two listeners are
     * passed only here, SetNetEntrance and SetInitConnectEvent must be called before Initial.
     */
    private void CreateCoreImplement()
    {
        if( _sipCoreImp != null )
        {
            return;
        }
        SipCoreUtils.log(4, "sipcore-android", String.format("CreateCoreImplement()\n"));
        SipCoreListener event = new SipCoreListener()
        {
            // Incoming call: records the number and id and makes this id the stack's current one.
            // It derives media type and state from the offered SDP and holds a CPU wake lock while
            // ringing. The lock is created once and reused, and it is not acquired again while
            // already held.
            public void OnSessionRingEvent(String sId,String sPhone)
            {
                SipCoreUtils.log(4,"sipcore-android",String.format("OnSessionRingEvent(%s,%s)\n",sId,sPhone));
                _sipCoreImp.setCurrentId(sId);
                _call.sNum = sPhone;
                _call.sCurID = sId;
                _call.callState = SipCoreEvent.CallState.IncomingReceived;
                // Fills mediaType and mediaState before the listener is notified below.
                GetMediaTypeFromSdp();
                if(_mCallWakeLock == null && _mPowerManager != null){
                    _mCallWakeLock = _mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, _OnTagRing);
                }
                if (_mCallWakeLock != null)
                {
                    if (!_mCallWakeLock.isHeld())
                    {
                        SipCoreUtils.log(4, "sipcore-android","info:New call active : acquiring incall (CPU only) wake lock\n");
                        _mCallWakeLock.acquire();
                    }
                    else
                    {
                        SipCoreUtils.log(4, "sipcore-android", "info:New call active while incall (CPU only) wake lock already active\n");
                    }
                }
                invokeCallStatus();
            }
            // The outgoing leg is ringing remotely; screen legs are ignored. Media type comes from
            // the config, not the SDP. RTP and WebRTC calls are marked audio+video when video
            // support is on and audio otherwise; other types get no media.
            public void OnSessionOrigateEvent(String sId,String sPhone)
            {
                SipCoreUtils.log(4,"sipcore-android",String.format("OnSessionOrigateEvent(%s,%s)\n",sId,sPhone));
                if (!isScreenLeg(sId)){
                    _sipCoreImp.setCurrentId(sId);
                    _call.sNum = sPhone;
                    _call.sCurID = sId;
                    _call.callState = CallState.OutgoingRinging;
                    _call.mediaType = _cfg.getMeidaType();
                    if( _call.mediaType == MediaType.RTPVoice || _call.mediaType == MediaType.WebrtcVoice)
                    {
                        if( IsSurpportVedio() )
                            _call.mediaState = MediaState.mediaAudioVedio;
                        else
                            _call.mediaState = MediaState.mediaAudio;
                    }else
                    {
                        _call.mediaState = MediaState.mediaNone;
                    }
                    invokeCallStatus();
                }
            }
            // Screen legs only produce onScreenRecord("begin"). For the main call, ring repetition
            // is stopped and the audio route re-applied before the call and media notifications.
            public void OnSessionConnectedEvent(String sId,String sPhone)
            {
                SipCoreUtils.log(4,"sipcore-android",String.format("OnSessionConnectedEvent(%s,%s)\n",sId,sPhone));
                if (isScreenLeg(sId)){
                    _mHandler.post(new Runnable() {
                        public void run() {
                            _callBackEvent.onScreenRecord("begin");
                        }
                    });
                }else{
                    _call.sNum = sPhone;
                    _call.sCurID = sId;
                    _call.callState = CallState.Connected;
                    _sipTimerInfo.begin = false;
                    updateAudioSpeaker();
                    invokeCallStatus();
                    invokeMediaStatus();
                }
            }
            // End of the main call; screen legs only report onScreenRecord("end"). After the end
            // cause is chosen, the ring repeat, the local-hang-up flag and the speaker are reset.
            // Audio is then rerouted and the ring wake lock released if held.
            public void OnSessionEndEvent(String sId,int code,String sDescription)
            {
                SipCoreUtils.log(4,"sipcore-android",String.format("OnSessionEndEvent(%s,%d,%s)\n",sId,code,sDescription));
                if (isScreenLeg(sId)){
                    _mHandler.post(new Runnable() {
                        public void run() {
                            _callBackEvent.onScreenRecord("end");
                        }
                    });
                }else{
                    _call.sCurID = sId;
                    // This check must run before callState is set to CallEnd below; otherwise
                    // every end would fall into the not-connected branch and ConnectCall could
                    // never be recorded.
                    if( _call.callState == CallState.Connected )
                    {
                        _call.endCause = CallEndCause.ConnectCall;
                    }else
                    {
                        if( _bOperateTerminate == 0 )
                            _call.endCause = CallEndCause.NoAnswerCall;
                        else
                            _call.endCause = CallEndCause.RejectCall;
                    }
                    //set status
                    _call.callState = CallState.CallEnd;
                    _call.mediaType = MediaType.NoneVoice;
                    _sipTimerInfo.begin = false;
                    _bOperateTerminate = 0;
                    _speakerEnabled = false;
                    updateAudioSpeaker();
                    if( _mCallWakeLock != null && _mCallWakeLock.isHeld() ) {
                        _mCallWakeLock.release();
                        SipCoreUtils.log(4, "sipcore-android","info:Last call ended: releasing incall (CPU only) wake lock\n");
                    }else{
                        SipCoreUtils.log(4, "sipcore-android","info:Last call ended: no incall (CPU only) wake lock were held\n");
                    }
                    SipCoreUtils.log(4,"sipcore-android",String.format("CallEndCause(%s)\n",_call.endCause.toString()));
                    invokeCallStatus();
                }
            }
            // Maps the stack's status code: 200 means registered, 0 means cleared, anything else
            // means failed. A repeat of the current state is not reported again; a repeated 200
            // sends message 200 "sipalive" instead. Example: Register sets Progress, a first 200
            // changes it to Ok and reports it, and the next 200 finds Ok unchanged and only emits
            // "sipalive".
            public void OnClientStatusChangeEvent(int regCode)
            {
                SipCoreUtils.log(4,"sipcore-android",String.format("OnClientStatusChangeEvent(%d)\n",regCode));
                _call.regCode = regCode;
                RegistrationState realState;
                if( _call.regCode == 200 )
                    realState = RegistrationState.RegistrationOk;
                else if( _call.regCode == 0 )
                    realState = RegistrationState.RegistrationCleared;
                else
                    realState = RegistrationState.RegistrationFailed;
                if( realState == _call.regState ) {
                    if( realState == RegistrationState.RegistrationOk)
                        OnMessageEvent("",200,"sipalive");
                    return;
                }
                _call.regState = realState;
                invokeRegStatus();
            }

            // Failure of the main call. Stores the code and description, marks Error with
            // OtherFailureCall, resets the same per-call state as OnSessionEndEvent and releases
            // the wake lock. For codes of 500 and above, a description containing "CtiError2508"
            // plays sound 5, one containing "CtiError2501" plays sound 6, and any other plays
            // sound 4. Screen legs only report onScreenRecord("end").
            public void OnErrorEvent(String sId,int code,String sDescription)
            {
                SipCoreUtils.log(4,"sipcore-android",String.format("OnErrorEvent(%s,%d,%s)\n",sId,code,sDescription));
                if (isScreenLeg(sId)){
                    _mHandler.post(new Runnable() {
                        public void run() {
                            _callBackEvent.onScreenRecord("end");
                        }
                    });
                }else{
                    _call.sCurID = sId;
                    _call.nCode = code;
                    _call.sDescription = sDescription;
                    //set status
                    _call.callState = CallState.Error;
                    _call.endCause = CallEndCause.OtherFailureCall;
                    _sipTimerInfo.begin = false;
                    _bOperateTerminate = 0;
                    _speakerEnabled = false;
                    updateAudioSpeaker();
                    if( _mCallWakeLock != null && _mCallWakeLock.isHeld() )
                        _mCallWakeLock.release();
                    SipCoreUtils.log(4,"sipcore-android",String.format("CallEndCause(%s)\n",_call.endCause.toString()));
                    invokeCallStatus();
                    if( code >= 500 )
                    {
                        if( sDescription.indexOf("CtiError2508") >= 0 )
                            SipCoreUtils.getInstance().SoundPlay(5);
                        else if( sDescription.indexOf("CtiError2501") >= 0 )
                            SipCoreUtils.getInstance().SoundPlay(6);
                        else
                            SipCoreUtils.getInstance().SoundPlay(4);
                    }
                }
            }

            // Also called internally for the "sipalive" notice. Delivers code and description to
            // the listener on the handler thread.
            public void OnMessageEvent(String sId,final int code,final String description)
            {
                SipCoreUtils.log(4,"sipcore-android",String.format("OnMessageEvent(%s,%d,%s)\n",sId,code,description));
                if( _callBackEvent == null )
                    return;
                _mHandler.post(new Runnable() {
                    public void run() {
                        _callBackEvent.onMessage(code,description);
                    }
                });
            }
            public void OnInfoEvent(String sId,final String conType,final String description)
            {
                SipCoreUtils.log(4,"sipcore-android",String.format("OnInfoEvent(%s,%s,%s)\n",sId,conType,description));
                if( _callBackEvent == null )
                    return;
                _mHandler.post(new Runnable() {
                    public void run() {
                        _callBackEvent.onInfo(conType,description);
                    }
                });
            }
            public void OnReleaseEventReport(int code)
            {
                SipCoreUtils.log(4,"sipcore-android",String.format("OnReleaseEventReport(%d)\n",code));
            }
            // "JoinAgoraAudio" sets mediaState to mediaAgora only when a listener is set, because
            // the null check returns first. No media-state callback is fired here in either case.
            public void OnAgoraVoiceReportEvent(String sId,final String sKey,final String sParam)
            {
                SipCoreUtils.log(4,"sipcore-android",String.format("OnAgoraVoiceReportEvent(%s,%s)\n",sKey,sParam));
                if( _callBackEvent == null )
                    return;
                if( sKey.equals("JoinAgoraAudio") )
                    _call.mediaState = MediaState.mediaAgora;
                _mHandler.post(new Runnable() {
                    public void run() {
                        _callBackEvent.onMediaConsultation(sKey,sParam);
                    }
                });
            }
            // Drives ring tones for the main leg. "Ring" plays sound 1 and "RingBack" plays sound
            // 2, and both arm the repeat timer; "End" stops repetition and plays sound 3, and
            // "Connect" only stops repetition. Example: after "RingBack", index is 1 and max is 4.
            // Ticks raise index to 2, 3 and 4; the fourth tick finds 4 >= 4, resets index to 1 and
            // replays sound 2. So RingBack repeats every four ticks and Ring every two.
            public void OnVoicePlayReportEvent(String sId,String sAction,String sParam)
            {
                SipCoreUtils.log(4,"sipcore-android",String.format("OnVoicePlayReportEvent(%s,%s)\n",sAction,sParam));
                if (!isScreenLeg(sId)){
                    if( sAction.equals("Ring") )
                    {
                        SipCoreUtils.getInstance().SoundPlay(1);
                        _sipTimerInfo.begin = true;
                        _sipTimerInfo.index = 1;
                        _sipTimerInfo.max = 2;
                        _sipTimerInfo.type = 1;
                    }else  if( sAction.equals("RingBack") )
                    {
                        SipCoreUtils.getInstance().SoundPlay(2);
                        _sipTimerInfo.begin = true;
                        _sipTimerInfo.index = 1;
                        _sipTimerInfo.max = 4;
                        _sipTimerInfo.type = 2;
                    }else if( sAction.equals("End") )
                    {
                        _sipTimerInfo.begin = false;
                        SipCoreUtils.getInstance().SoundPlay(3);
                    }else if( sAction.equals("Connect") )
                    {
                        _sipTimerInfo.begin = false;
                    }
                }
            }
            // Carries the RTP engine through a call, ignoring every report while no MediaCtrl is
            // bound. Parameters are "|"-separated: audio operations need exactly six fields and
            // video operations five, otherwise the operation is skipped. Begin* creates a session,
            // Modify* changes its endpoints, Do* starts media and End* stops it.
            public void OnCommonRtpReportEvent(String sId,String Opr,String sParam)
            {
                SipCoreUtils.log(4,"sipcore-android",String.format("OnCommonRtpReportEvent(%s,%s)\n",Opr,sParam));
                if( _mediaCtrl == null )
                    return;
                if( Opr.equals("BeginRtp") )
                {
                    _call.mediaType = MediaType.RTPVoice;
                    String []sA;
                    // Field layout, traced from the setters: "R|4000|5000|a|b|1" gives remote IP
                    // R, remote port 4000, local port 5000, audio codec arguments a and b as
                    // integers, and DTMF band flag true because the last field is "1".
                    sA = sParam.split("\\|");
                    if( sA.length == 6 )
                    {
                        _mediaCtrl.createSession();
                        _mediaCtrl.setSpeakerEnabled(false);
                        _mediaCtrl.setAudioEnabled(true);
                        _mediaCtrl.setAudioCodec(SipCoreUtils.StringToInt(sA[3]),SipCoreUtils.StringToInt(sA[4]));
                        _mediaCtrl.setAudioLocalPort(SipCoreUtils.StringToInt(sA[2]));
                        _mediaCtrl.setAudioRemotePort(SipCoreUtils.StringToInt(sA[1]));
                        _mediaCtrl.setRemoteIp(sA[0]);
                        _mediaCtrl.setDtmfBandType(sA[5].equals("1"));
                    }
                }
                else if( Opr.equals("ModifyRtp") )
                {
                    _call.mediaType = MediaType.RTPVoice;
                    String []sA;
                    sA = sParam.split("\\|");
                    if( sA.length == 6 )
                    {
                        _mediaCtrl.setAudioCodec(SipCoreUtils.StringToInt(sA[3]),SipCoreUtils.StringToInt(sA[4]));
                        _mediaCtrl.setAudioLocalPort(SipCoreUtils.StringToInt(sA[2]));
                        _mediaCtrl.setAudioRemotePort(SipCoreUtils.StringToInt(sA[1]));
                        _mediaCtrl.setRemoteIp(sA[0]);
                        _mediaCtrl.setDtmfBandType(sA[5].equals("1"));
                    }
                }
                else if( Opr.equals("DoRtp") )
                {
                    _call.mediaType = MediaType.RTPVoice;
                    _mediaCtrl.startVoe();
                    _call.mediaState = MediaState.mediaAudio;
                }
                else if( Opr.equals("EndRtp") )
                {
                    _mediaCtrl.stopVoe();
                    _call.mediaState = MediaState.mediaNone;
                }
                else if( Opr.equals("BeginVRtp") )
                {
                    _call.mediaType = MediaType.RTPVoice;
                    String []sA;
                    sA = sParam.split("\\|");
                    // Video layout: field 1 is the remote port, field 2 the local port, and fields
                    // 3 and 4 the codec arguments. ModifyVRtp also applies field 0 as the remote
                    // IP.
                    if( sA.length == 5 )
                    {
                        _mediaCtrl.setVideoView(GetSipConfig().getVideoRemoteSurface(), GetSipConfig().getVideoLocalSurface());
                        _mediaCtrl.createVideoSession();
                        _mediaCtrl.setSendVideo(true);
                        _mediaCtrl.setReceiveVideo(true);
                        _mediaCtrl.setVideoCodec(SipCoreUtils.StringToInt(sA[3]),SipCoreUtils.StringToInt(sA[4]));
                        _mediaCtrl.setResolutionIndex(3);
                        _mediaCtrl.setVideoLocalPort(SipCoreUtils.StringToInt(sA[2]));
                        _mediaCtrl.setVideoRemotePort(SipCoreUtils.StringToInt(sA[1]));
                        _mediaCtrl.setNack(true);
                        _mediaCtrl.setViewSelection(0);
                    }
                }
                else if( Opr.equals("ModifyVRtp") )
                {
                    _call.mediaType = MediaType.RTPVoice;
                    String []sA;
                    sA = sParam.split("\\|");
                    if( sA.length == 5 )
                    {
                        // When video is running, it is stopped and the calling thread pauses 1000
                        // ms; an interrupt only cuts the pause short. A fresh video session is
                        // then built with the new endpoints. Otherwise only the parameters are
                        // updated.
                        if( _mediaCtrl.IsVieStart() )
                        {
                            _mediaCtrl.stopVie();
                            try
                            {
                                Thread.sleep(1000);
                            } catch (InterruptedException e)
                            {
                            }
                            _mediaCtrl.setVideoView(GetSipConfig().getVideoRemoteSurface(), GetSipConfig().getVideoLocalSurface());
                            _mediaCtrl.createVideoSession();
                            _mediaCtrl.setSendVideo(true);
                            _mediaCtrl.setReceiveVideo(true);
                            _mediaCtrl.setRemoteIp(sA[0]);
                            _mediaCtrl.setVideoCodec(SipCoreUtils.StringToInt(sA[3]),SipCoreUtils.StringToInt(sA[4]));
                            _mediaCtrl.setVideoLocalPort(SipCoreUtils.StringToInt(sA[2]));
                            _mediaCtrl.setVideoRemotePort(SipCoreUtils.StringToInt(sA[1]));
                            _mediaCtrl.setResolutionIndex(3);
                            _mediaCtrl.setNack(true);
                            _mediaCtrl.setViewSelection(0);
                        }
                        else
                        {
                            _mediaCtrl.setVideoCodec(SipCoreUtils.StringToInt(sA[3]),SipCoreUtils.StringToInt(sA[4]));
                            _mediaCtrl.setVideoLocalPort(SipCoreUtils.StringToInt(sA[2]));
                            _mediaCtrl.setVideoRemotePort(SipCoreUtils.StringToInt(sA[1]));
                            _mediaCtrl.setRemoteIp(sA[0]);
                            _mediaCtrl.setResolutionIndex(3);
                            _mediaCtrl.setNack(true);
                            _mediaCtrl.setViewSelection(0);
                        }
                    }
                }
                else if( Opr.equals("DoVRtp") )
                {
                    // Posted to _mHandler, so binding surfaces and starting video run on the
                    // handler's thread, while the other RTP operations run on the caller's thread.
                    _mHandler.post(new Runnable() {
                        public void run() {
                            _call.mediaType = MediaType.RTPVoice;
                            _mediaCtrl.setVideoView(GetSipConfig().getVideoRemoteSurface(),GetSipConfig().getVideoLocalSurface());
                            _mediaCtrl.startVie();
                            _call.mediaState = MediaState.mediaAudioVedio;
                        }
                    });
                }
                else if( Opr.equals("EndVRtp") )
                {
                    // Stopping video also resets the collected video statistics in _call.
                    _mediaCtrl.stopVie();
                    _call.mediaVedioInfo.reset();
                    _call.mediaState = MediaState.mediaNone;
                }
                else if( Opr.equals("SendIFrame") )
                {
                    _mediaCtrl.sendIFrame();
                }else if( Opr.equals("SendDtmf") )
                {
                    _mediaCtrl.sendDtmf(SipCoreUtils.StringToInt(sParam));
                }
            }
            // Type 8 is logged under tag "SIPCORE" and type 16 under "SIPSTACK"; other types are
            // dropped.
            public  void OnDebugEvent(int type,String Opr)
            {
                if(type == 8)
                {
                    SipCoreUtils.log(4,"SIPCORE",Opr);
                }
                else if(type == 16)
                {
                    SipCoreUtils.log(4,"SIPSTACK",Opr);
                }
            }

            // The WebRTC operation itself is executed by OnWebrtcDeal on the handler thread.
            public void OnWebrtcReportEvent(String sId,String Opr,String sParam)
            {
                SipCoreUtils.log(4,"sipcore-android",String.format("OnWebrtcReportEvent(%s,--)\n",Opr));
                OnWebrtcDeal(Opr,sParam);
            }

            // These four callbacks let the stack use WebSocketCtrl as its transport: open, send
            // and close go out through the controller. The public SetWebSocketStatus and
            // SetWebSocketRecv below are the way results go back into the stack.
            public void OnWebSocketOpen(String host, int port, int tlsId)
            {
                SipCoreUtils.log(1,"WebSocketCtrl", String.format("WebSocket open params \n ip:%s,port:%d,mode:%d",host,port,tlsId));
                Log.d("WebSocketCtrl", String.format("WebSocket open params ====>\n ip:%s,port:%d,mode:%d",host,port,tlsId));
                WebSocketCtrl.getInstance().initWebSocket(host);
            }

            public void OnWebSocketSend(String sMsg,int len)
            {
                Log.d("WebSocketCtrl",String.format("get SIP stack message:\n%s",sMsg));
                WebSocketCtrl.getInstance().sendSipMsg(sMsg);
            }

            public void OnWebSocketClose(int reason)
            {
                SipCoreUtils.log(1,"WebSocketCtrl", "SIP ask to close WebSocket");
                Log.d("WebSocketCtrl", "SIP ask to close WebSocket");
                WebSocketCtrl.getInstance().closeConnect();
            }

            // Only the UDP transfer mode is handled. Code 200 goes straight to the init listener;
            // any other code is checked again after 200 through UdpStatusCheck, which may switch
            // servers.
            public void OnWebSocketStatus(int connId)
            {
                if(_cfg.getSocketTransferMode()==SipCoreEvent.TransferMode.TransferMode_Udp){
                    if (connId == 200){
                        if(_initBackEvent != null)
                            _initBackEvent.OnConnectStatusChange(connId,"");
                    }else{//send udp fail
                        // give more try when first connect status is not equals 200
                        _mHandler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                UdpStatusCheck(connId);
                            }
                        },200);
                    }
                }
            }
        };
        // The second argument sets how the stack is pumped; Initial and Iterate each act on only
        // one timer type.
        _sipCoreImp = new SipCoreImpl(event,_cfg.getTimerType());
        //timer event entry
        _sipTimer.setTimer(WavPlayerTimeOutEventID,1000,new SipCoreTimer.ITimer() {
            public void onTimer(int timerID)
            {
                if( !_sipTimerInfo.begin )
                    return;
                if( _sipTimerInfo.type == -1 )
                    return;
                if( _sipTimerInfo.index >= _sipTimerInfo.max )
                {
                    _sipTimerInfo.index = 1;
                    SipCoreUtils.getInstance().SoundPlay(_sipTimerInfo.type);
                }else
                {
                    _sipTimerInfo.index++;
                }
            }
        });
        // Local IP watch with period 10000. It skips when an outside IP is configured, when no
        // address is found (empty string) or when the address is unchanged. A new address is
        // written to the config and passed to the stack.
        _sipTimer.setTimer(NetDeTimeOutEventID,10000,new SipCoreTimer.ITimer() {
            public void onTimer(int timerID)
            {
                if( _cfg.getOutDefaultIP() )
                    return;
                String sip = SipCoreUtils.getInstance().getLocalIpAddress();
                if( sip.equals("") )
                    return;
                if( sip.equals(_cfg.getDefaultIP()) )
                    return;
                SipCoreUtils.log(4,"sipcore-android",String.format("SetLocalIp(%s)\n",sip));
                _cfg.setDefaultIP(sip);
                if( _sipCoreImp != null )
                {
                    _sipCoreImp.SetDefaultIP(sip);
                }
            }
        });
        // Statistics poll with period 3000, only during a Connected call with getCallStatics() on.
        // Results come back through MediaCtrl's onCallStatics or WebRTCCtrl's OnCallStatics. A
        // missing controller or a disabled flag ends the whole tick.
        _sipTimer.setTimer(GET_CALLSTATICS_EventID,3000,new SipCoreTimer.ITimer() {
            public void onTimer(int timerID)
            {
                if( _call.mediaType == MediaType.RTPVoice )
                {
                    if( _mediaCtrl == null )
                        return;
                    if( !GetSipConfig().getCallStatics() )
                        return;
                    if( _call.callState == CallState.Connected )
                    {
                        _mediaCtrl.getRtcpCallStatics();
                    }
                }
                if( _call.mediaType == MediaType.WebrtcVoice )
                {
                    if( _webrtcCtrl == null )
                        return;
                    if( !GetSipConfig().getCallStatics() )
                        return;
                    if( _call.callState == CallState.Connected )
                    {
                        _webrtcCtrl.GetRtcpCallStatics();
                    }
                }
            }
        });
        //end
        if (_webSocketCtrl == null)
        {
            // WebSocketCtrl is a process-wide singleton; the listeners given to it are the ones
            // set before this point.
            _webSocketCtrl = WebSocketCtrl.getInstance();
        }
        _webSocketCtrl.setEventEntrance(_netBackEvent);
        _webSocketCtrl.setInitConnectEvent(_initBackEvent);
    }
    /**
     * Handles a failed UDP connect. The first failure switches to the other server when
     * CheckServerUserAble accepts it, sets bEnd so the switch happens only once, and reinitializes
     * the stack. Example: the first server fails, so the code switches servers and sets bEnd true.
     * If the second server also fails, bEnd is already true, so the stack is released and the
     * failure code goes to the init listener.
     */
    private void UdpStatusCheck(int code)
    {
        SipCoreUtils.log(4, "sipcore-android", String.format("UdpStatusCheck()\n"));
        boolean bCheck = _cfg.getServerInfo().CheckServerUserAble(!_cfg.getServerInfo().bUserSipServer);
        if( !_cfg.getServerInfo().bEnd && bCheck )//非备用服务，并且配置了备用服务器
        {
            SipCoreUtils.log(4, "sipcore-android", String.format("reconnect()\n"));
            _cfg.getServerInfo().bUserSipServer = !_cfg.getServerInfo().bUserSipServer;
            _cfg.getServerInfo().bEnd = true;
            _cfg.SelectServer(false);
            _sipCoreImp.setConfig(_cfg);
            _sipCoreImp.initialize();
        }else
        {
            // After release, _sipCoreImp is null and _bReady is false, so Initial must run again
            // before further use.
            this.ReleaseCoreImplement();
            if(_initBackEvent != null)
                _initBackEvent.OnConnectStatusChange(code,"");
        }
    }
    /**
     * Tears down the stack, MediaCtrl, both broadcast receivers and the iterate timer, skipping
     * each object that is already gone, so it can run twice. Receivers are unregistered from the
     * context stored by Initial, and the plug flags are reset so a later bind starts clean.
     */
    private void ReleaseCoreImplement()
    {
        SipCoreUtils.log(4,"sipcore-android",String.format("ReleaseCoreImplement()\n"));
        if( _sipCoreImp != null )
        {
            _sipCoreImp.unInitialize();
            _sipCoreImp = null;
            _bReady = false;
        }
        if( _mediaCtrl != null )
        {
            _mediaCtrl.Destory();
            _mediaCtrl = null;
        }
        if(_headsetListener != null){
            SipCoreUtils.getInstance().GetContent().unregisterReceiver( _headsetListener );
            _headsetPluggedIn = false;
            _headsetListener = null;
        }
        if(_bluetoothListener != null){
            SipCoreUtils.getInstance().GetContent().unregisterReceiver( _bluetoothListener );
            _bluetoothPluggedIn = false;
            _bluetoothListener = null;
        }
        if( _sipTimer != null )
        {
            _sipTimer.killTimer(SIPSTACK_ITERATE_EventID);
        }
    }
    /**
     * Creates the RTP media controller once; later calls keep the existing one. When only one
     * media library may be loaded and the configured type is not RTP, nothing is created and RTP
     * reports are ignored. Exceptions are logged, not rethrown; one thrown after construction
     * leaves _mediaCtrl set with partial setup, so it is not rebuilt here.
     */
    private void BindMediaCtrl(Context context)
    {
        if( _cfg.getLoadSingleMediaLib() && _cfg.getMeidaType() != MediaType.RTPVoice )
            return;
        try
        {
            if( _mediaCtrl == null )
            {
                _mediaCtrl = new MediaCtrl();
                SipCoreUtils.log(4, "sipcore-android", String.format("BindMediaCtrl(%s)\n",_mediaCtrl.getVersion()));
                // Engine callbacks copy video and RTCP figures into _call before notifying, so the
                // listener reads them from the shared record.
                _mediaCtrl.RegisterEvent(new MediaCtrl.IEvent() {

                    public void onMessage(String sMsg)
                    {
                        SipCoreUtils.log(4,"WEBRTC-INFO",sMsg+"\n");
                    }
                    public void onVedioInfo(int inFps,int outFps,int inKbps,int outKbps,int inWidth,int inHeight,int packetLoss)
                    {
                        _call.mediaVedioInfo.inFps = inFps;
                        _call.mediaVedioInfo.outFps = outFps;
                        _call.mediaVedioInfo.inKbps = inKbps;
                        _call.mediaVedioInfo.outKbps = outKbps;
                        _call.mediaVedioInfo.inWidth = inWidth;
                        _call.mediaVedioInfo.inHeight = inHeight;
                        _call.mediaVedioInfo.packetLoss = packetLoss;
                        invokeMediaStatics();
                    }
                    public void onCallStatics(int fractionLost,int cumulativeLost,int extendedMax,int jitterSamples,int rttMs)
                    {
                        SipCoreUtils.log(4, "sipcore-android",String.format("OnCallStatics(frac=%d,cum=%d,ext=%d,jitter=%d,rtt=%d)\n",fractionLost,cumulativeLost,extendedMax,jitterSamples,rttMs));
                        _call.callStatics.fractionLost = fractionLost;
                        _call.callStatics.cumulativeLost = cumulativeLost;
                        _call.callStatics.extendedMax = extendedMax;
                        _call.callStatics.jitterSamples = jitterSamples;
                        _call.callStatics.rttMs = rttMs;
                        invokeCallStatics();
                    }
                });
                // Created with the current video flag and the AGC, NS and EC settings from the
                // config; setAgcEnable, setNsEnable and setEcEnable change them later.
                _mediaCtrl.Create(context,IsSurpportVedio());
                _mediaCtrl.setAudioEnabled(true);
                _mediaCtrl.setAgcEnabled(this.GetSipConfig().getAgcEnable());
                _mediaCtrl.setNsEnabled(this.GetSipConfig().getNsEnable());
                _mediaCtrl.setEcEnabled(this.GetSipConfig().getEcEnable());
                _mediaCtrl.setCoreTrace(false);
                _mediaCtrl.setDtmfBandType(false);
                SipCoreUtils.log(4,"sipcore-android", String.format("mediasetting(agc:%s,ns:%s,ec:%s)\n", this.GetSipConfig().getAgcEnable()?"true":"false",this.GetSipConfig().getNsEnable()?"true":"false",this.GetSipConfig().getEcEnable()?"true":"false"));
                SipCoreUtils.log(4,"sipcore-android",String.format("webrtc version:%s\n", _mediaCtrl.getVersion()));
            }
        }catch(Exception e)
        {
            SipCoreUtils.log(4,"sipcore-android",e.getMessage() );
        }
    }
    /**
     * Binds the shared WebRTCCtrl once, unless the single-library option selects RTP. The
     * configured video mode is mapped to the library's mode: Fit to FIT, Full to FILL, Balanced to
     * BALANCED, anything else to FIT. The controller is then initialized with the VD_640x480 and
     * FRAME_RATE_FPS_15 presets.
     */
    private void BindWebrtcCtrl(Context context)
    {
        if( _cfg.getLoadSingleMediaLib() && _cfg.getMeidaType() != MediaType.WebrtcVoice )
            return;
        if( _webrtcCtrl != null )
            return;
        _webrtcCtrl = WebRTCCtrl.getInstance();
        SipCoreUtils.log(4,"sipcore-android",String.format("BindWebrtcCtrl(%s)\n",_webrtcCtrl.GetVersion()));
        VIDEO_MODE _videoMode = VIDEO_MODE.VIDEO_MODE_FIT;
        switch(_cfg.getVideoMode())
        {
            case Webrtc_Fit:
                _videoMode = VIDEO_MODE.VIDEO_MODE_FIT;
                break;
            case Webrtc_Full:
                _videoMode = VIDEO_MODE.VIDEO_MODE_FILL;
                break;
            case Webrtc_Balanced:
                _videoMode = VIDEO_MODE.VIDEO_MODE_BALANCED;
                break;
            default:
                _videoMode = VIDEO_MODE.VIDEO_MODE_FIT;
                break;
        }
        _webrtcCtrl.Init(context,new RTCVideoConfiguration(RTCVideoConfiguration.VD_640x480,RTCVideoConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,_videoMode,0));
        // Engine-produced SDP is classified, with an "m=video" line meaning audio+video, and sent
        // to the stack as "offer" or "answer". This completes the exchange that OnWebrtcDeal
        // starts.
        _webrtcCtrl.SetRTPEventEntrance(new IWebRTCRTPEvent() {
            public void OnBeginSession(String sdp)
            {
                _call.mediaState = sdp.indexOf("m=video") >=0 ? MediaState.mediaAudioVedio : MediaState.mediaAudio;
                invokeMediaStatus();
                SipCoreUtils.log(4,"sipcore-android", "***OnBeginSession()");
                _sipCoreImp.SetWebRtcResponse("offer", sdp);
            }
            public void OnAnswerRTPSession(String sdp)
            {
                _call.mediaState = sdp.indexOf("m=video") >=0 ? MediaState.mediaAudioVedio : MediaState.mediaAudio;
                invokeMediaStatus();
                SipCoreUtils.log(4,"sipcore-android", String.format("***OnAnswerRTPSession(%s)\n",sdp));
                _sipCoreImp.SetWebRtcResponse("answer", sdp);
            }
            public void OnEndSession(String msg)
            {
                _call.mediaState = MediaState.mediaNone;
                SipCoreUtils.log(4,"sipcore-android", String.format("***OnEndSession(%s)\n",msg));
            }
            public void OnDebugMessage(String msg)
            {
                SipCoreUtils.log(4,"sipcore-android", String.format("***OnRtcDebugMessage(%s)\n",msg));
            }
            public void OnSetLocalStream()
            {
            }
            public void OnSetRemoteStream()
            {
            }
            // Only logged; unlike the RTP path, these statistics are neither stored in _call nor
            // sent to the listener.
            public void OnCallStatics(AudioStatInfo audioStat,VideoStatInfo videoStat)
            {
                SipCoreUtils.log(4,"sipcore-android", String.format("OnCallStatics(%s)\n",String.format("audio:[rrt=%d][jitter=%d][quality=%d] video:[rrt=%d][jitter=%d][quality=%d]\n",audioStat.rtt,audioStat.jitter,audioStat.quality,videoStat.rtt,videoStat.jitter,videoStat.quality)));
            }
        });
    }

    /**
     * Registers a receiver for wired headset plug events once. A "state" extra equal to 1 means
     * plugged in; any other value or a missing extra means unplugged. Every event reroutes audio.
     */
    private void BindHeadSet(Context context)
    {
        if( _headsetListener == null )
        {
            _headsetListener = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SipCoreUtils.log(4,"sipcore-android", String.format("HeadSetAction(%s)\n",intent.getAction().toString()));
                    if (intent.getAction().compareTo(Intent.ACTION_HEADSET_PLUG) == 0)
                    {
                        SipCoreCenter.this._headsetPluggedIn = intent.getIntExtra("state", 0) == 1;
                        SipCoreUtils.log(4,"sipcore-android", String.format("headsetPluggedIn(%d)\n",SipCoreCenter.this._headsetPluggedIn?1:0));
                        updateAudioSpeaker();
                    }
                }
            };
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            context.registerReceiver(_headsetListener, iFilter);
        }
    }
    /**
     * Registers once for Bluetooth adapter state changes. Only STATE_ON and STATE_OFF change the
     * flag and reroute audio; intermediate states return without change.
     */
    private void BindBlueTooth(Context context) {
        // bluetooth
        if (_bluetoothListener == null) {
            _bluetoothListener = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SipCoreUtils.log(4, "sipcore-android", String.format("BlueToothSetAction(%s)\n", intent.getAction().toString()));
                    String action = intent.getAction();
                    switch (action) {
                        case BluetoothAdapter.ACTION_STATE_CHANGED:
                            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                            switch (state) {
                                case BluetoothAdapter.STATE_OFF:
                                    _bluetoothPluggedIn = false;
                                    Log.e("TAG", "STATE_OFF");
                                    break;

                                case BluetoothAdapter.STATE_ON:
                                    _bluetoothPluggedIn = true;
                                    break;

                                default:
                                    return;
                            }
                            SipCoreUtils.log(4, "sipcore-android", String.format("bluetoothPluggedIn(%d)\n", SipCoreCenter.this._bluetoothPluggedIn ? 1 : 0));
                            updateAudioSpeaker();
                            break;
                    }
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(_bluetoothListener, iFilter);
            _bluetoothPluggedIn = SipCoreUtils.isBTConnected();
        }
    }

    /**
     * The posted runnable reads _call.mediaState when it runs, not when it is posted, so two quick
     * changes can both be reported with the later value. The other invoke* helpers behave the same
     * way.
     */
    private void invokeMediaStatus()
    {
        if( _callBackEvent == null )
            return;
        _mHandler.post(new Runnable() {
            public void run() {
                _callBackEvent.onMediaStateChanged(_call.mediaState,_call.mediaState.toString());
            }
        });
    }
    /**
     * Classifies the current call from the stack's "__SDP__" value. An empty value means no media;
     * an SDP containing "candidate" means WebRTC, otherwise plain RTP; an "m=video" line upgrades
     * audio to audio+video. Example: an SDP with both "candidate" and "m=video" gives WebrtcVoice
     * with mediaAudioVedio.
     */
    private void GetMediaTypeFromSdp()
    {
        String sSdp = this.GetSpKey("__SDP__");
        if(sSdp.isEmpty()){
            _call.mediaType = SipCoreEvent.MediaType.NoneVoice;
            _call.mediaState = SipCoreEvent.MediaState.mediaNone;
            return;
        }
        _call.mediaState = SipCoreEvent.MediaState.mediaAudio;
        if( sSdp.indexOf("candidate") >= 0 )
        {
            _call.mediaType = SipCoreEvent.MediaType.WebrtcVoice;
        }else
        {
            _call.mediaType = SipCoreEvent.MediaType.RTPVoice;
        }
        if( sSdp.indexOf("m=video") >= 0 )
        {
            _call.mediaState = SipCoreEvent.MediaState.mediaAudioVedio;
        }
    }
    /**
     * The speakerphone always follows _speakerEnabled. With the speaker on, SCO is turned off;
     * otherwise a wired headset turns SCO off, and failing that a Bluetooth device starts SCO.
     * With none of these, SCO is left as it was.
     */
    private void updateAudioSpeaker()
    {
        int bSpeaker = _speakerEnabled ? 1 : 0;
        SipCoreUtils.log(4, "sipcore-android", String.format("AudioSpeeker(speaker:%d,headset:%d,bluetooth:%d)\n", bSpeaker , _headsetPluggedIn?1:0, _bluetoothPluggedIn?1:0));
        AudioManager audioManager = (AudioManager)SipCoreUtils.getInstance().GetContent().getSystemService(Context.AUDIO_SERVICE);
        {
            audioManager.setSpeakerphoneOn( bSpeaker != 0 );
        }

        if( bSpeaker != 0 )
        {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }else
        {
            if( _headsetPluggedIn )
            {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }else
            {
                if( _bluetoothPluggedIn )
                {
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                }
            }
        }
    }
    /**
     * Runs each WebRTC operation from the stack on the handler thread, all on the same fixed
     * session id. "offer" starts a local offer with the config's video flag; "answer", "reanswer"
     * and "offersdp" apply the remote SDP in param. "endcall" ends the session and clears media.
     * "share" passes true for "screen" and false for anything else, plus the saved projection
     * data; "update" passes false for "audio" and true otherwise. Unknown keys are ignored.
     */
    private void OnWebrtcDeal(final String oprKey,final String param)
    {
        if( _webrtcCtrl == null )
            return;
        _mHandler.post(new Runnable() {
            public void run() {
                if( oprKey.equals("offer") )
                {
                    _call.mediaType = MediaType.WebrtcVoice;
                    _webrtcCtrl.OfferRTPSesion("12345678",IsSurpportVedio());
                }else if( oprKey.equals("answer") )
                {
                    _call.mediaType = MediaType.WebrtcVoice;
                    _webrtcCtrl.AnswerRTPSesion("12345678", param);
                }else if( oprKey.equals("reanswer") )
                {
                    _call.mediaType = MediaType.WebrtcVoice;
                    _webrtcCtrl.ReAnswerRTPSesion("12345678",param);
                }else if( oprKey.equals("offersdp") )
                {
                    _call.mediaType = MediaType.WebrtcVoice;
                    _webrtcCtrl.AnswerRTPSesion("12345678", param);
                }else if( oprKey.equals("endcall") )
                {
                    _call.mediaType = MediaType.NoneVoice;
                    _webrtcCtrl.EndRTPSesion("12345678");
                    _call.mediaState = MediaState.mediaNone;
                }else if( oprKey.equals("SendDtmf") )
                {
                    _webrtcCtrl.SendDtmf(SipCoreUtils.StringToInt(param));
                }else if(oprKey.equals("share"))
                {
                    if(param.equals("screen"))
                        _webrtcCtrl.OfferScreenSesion("12345678",true,_mediaProjectionData);
                    else
                        _webrtcCtrl.OfferScreenSesion("12345678",false,_mediaProjectionData);
                }else if(oprKey.equals("update"))
                {
                    if(param.equals("audio"))
                        _webrtcCtrl.OfferUpdateMediaSesion("12345678",false);
                    else
                        _webrtcCtrl.OfferUpdateMediaSesion("12345678",true);
                }
            }
        });
    }
    private void invokeMediaStatics()
    {
        if( _callBackEvent == null )
            return;
        _mHandler.post(new Runnable() {
            public void run() {
                _callBackEvent.onMediaStatics(_call.mediaVedioInfo);
            }
        });
    }
    private void invokeCallStatics()
    {
        if( _callBackEvent == null )
            return;
        _mHandler.post(new Runnable() {
            public void run() {
                _callBackEvent.onCallStatistics(_call.callStatics);
            }
        });
    }
    private void invokeCallStatus()
    {
        if( _callBackEvent == null )
            return;
        _mHandler.post(new Runnable() {
            public void run() {
                _callBackEvent.onCallStateChanged(_call,_call.callState,_call.callState.toString());
            }
        });
    }
    private void invokeRegStatus()
    {
        if( _callBackEvent == null )
            return;
        _mHandler.post(new Runnable() {
            public void run() {
                _callBackEvent.onRegistrationStateChanged(_call.regState,_call.regState.toString());
            }
        });
    }
    /**
     * Feeds WebSocket connection status into the stack; ignored when no stack exists.
     */
    public void SetWebSocketStatus(int iStatus,String strIP)
    {
        if( _sipCoreImp != null )
            _sipCoreImp.SetWebSocketStatus(iStatus,strIP);
    }
    /**
     * Feeds received WebSocket messages into the stack; dropped when no stack exists.
     */
    public void SetWebSocketRecv(String sMsg,int len)
    {
        if( _sipCoreImp != null )
            _sipCoreImp.SetWebSocketRecv(sMsg, len);
    }
    //====================Add Network Connecter Interface====================/
    public void SetNetEntrance(NetConnectEvent event)
    {
        _netBackEvent = event;
    }
    /**
     * Returns false until CreateCoreImplement has bound a WebSocketCtrl.
     */
    public boolean GetNetConnectStatus(){
        if(_webSocketCtrl != null){
            return _webSocketCtrl.getConnectStatus();
        }
        return false;
    }
    public void SetInitConnectEvent(InitConnectEvent event)
    {
        _initBackEvent = event;
    }
    /**
     * Same null rule as GetNetConnectStatus.
     */
    public boolean syncCloseConnect(){
        if(_webSocketCtrl != null){
            return _webSocketCtrl.syncCloseConnect();
        }
        return false;
    }
    /**
     * Time of the last frame handed to face detection, shared across enable and disable calls.
     */
    private long startTime=System.currentTimeMillis();
    /**
     * Enabling installs a frame listener and starts raw capture. Frames are processed at most once
     * per 100 ms, measured from the last processed frame, and each one is analyzed on a new
     * thread. Disabling only stops capture and leaves the listener installed.
     */
    public void enableFaceDetection(boolean enable, Context context){
           if (enable){
               CaptureRawFrame.getInstance().setOnCaptureRawFrameListener(new CaptureRawFrame.OnCaptureRawFrameListener() {
                   @Override
                   public void captureRawFrame(final int flag, final byte[] bytes, final int width, final int height, final int rotation) {
                       if (System.currentTimeMillis() - startTime > 100) {
                           final Bitmap bitmap;

                           // Frames with flag 2 are converted with the rotation; all others go
                           // through the Camera1 path without it.
                           if (flag == 2)
                               bitmap = BitmapUtil.getCamera2Bitmap(bytes, width, height, rotation);
                           else
                               bitmap = BitmapUtil.getCamera1Bitmap(bytes, width, height);

                           new Thread(new Runnable() {
                               @Override
                               public void run() {
                                   // Android's FaceDetector accepts only RGB_565 bitmaps, hence
                                   // the copy, and it searches for up to 5 faces. The detector is
                                   // built as (height, width), and the callback receives (height,
                                   // width, faceCount) in that order.
                                   Bitmap bmp = bitmap.copy(Bitmap.Config.RGB_565, true);
                                   FaceDetector fd = new FaceDetector(height, width, 5);
                                   FaceDetector.Face[] faces = new FaceDetector.Face[5];
                                   int faceCount = fd.findFaces(bmp, faces);
                                   if (_cameraBackEvent != null) {
                                       _cameraBackEvent.onFacePositionChanged(height, width, faceCount);
                                   }
                               }
                           }).start();
                           startTime = System.currentTimeMillis();
                       }
                   }
               });
               CaptureRawFrame.getInstance().startCaptureRawFrame(context);
           }else {
               CaptureRawFrame.getInstance().stopCaptureRawFrame(context);
           }
    }
    /**
     * Read by the detection threads each time a frame finishes.
     */
    public void SetCameraEntrance(CameraEvent event){
        _cameraBackEvent =event;
    }
    /**
     * Called from a detection worker thread, not from the handler thread.
     */
    public interface CameraEvent{
        void onFacePositionChanged(int width, int height, int faceCount);
    }
    //==============WEBRTC VIDEO SOURCE SELECT=======================================/
    public boolean stopVideoSource()
    {
        // Acts only for WebRTC with a bound controller. Every path returns false, including the
        // one that stops the source.
        if( !this.IsServerReady() )
            return false;
        if( _cfg.getMeidaType() == SipCoreEvent.MediaType.RTPVoice )
        {
            return false;
        }else if( _cfg.getMeidaType() == SipCoreEvent.MediaType.WebrtcVoice )
        {
            if( _webrtcCtrl == null )
                return false;
            SipCoreUtils.log(4, "sipcore-android", String.format("stopVideoSource()"));
            _webrtcCtrl.stopVideoSource();
        }
        return false;
    }
    public boolean startVideoSource()
    {
        // Same rules as stopVideoSource: only the WebRTC path acts, and every path returns false.
        if( !this.IsServerReady() )
            return false;
        if( _cfg.getMeidaType() == SipCoreEvent.MediaType.RTPVoice )
        {
            return false;
        }else if( _cfg.getMeidaType() == SipCoreEvent.MediaType.WebrtcVoice )
        {
            if( _webrtcCtrl == null )
                return false;
            SipCoreUtils.log(4, "sipcore-android", String.format("startVideoSource()"));
            _webrtcCtrl.startVideoSource();
        }
        return false;
    }

    /**
     * A call id counts as the screen leg when it contains "screen"; a null id throws
     * NullPointerException.
     */
    public boolean isScreenLeg(String sCurID){
        return sCurID.contains("screen");
    }
    /**
     * Ring-tone repeat counter. type is the sound to replay (-1 means none), and begin switches
     * the timer on. index counts ticks from 1; when it reaches max the sound replays and index
     * resets to 1.
     */
    public class TimerInfoInfo
    {
        int index = 0;
        int max = 0;
        boolean begin = false;
        int type = -1;
    }
}
