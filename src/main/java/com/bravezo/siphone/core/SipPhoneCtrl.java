/*
 * Wraps the shared SipCoreCenter in a controller that apps drive through one object. The
 * constructor subscribes to the core's SIP, network and camera events. It caches registration,
 * call and media state from those events and forwards each event to at most one registered IEvent
 * listener. The configuration getters and setters read and write the core's SipConfig, and some
 * setters also push the new value into the running core. The call-control methods check the cached
 * state first: when the action isn't allowed they log and return false (or "" for GetSpKey), and
 * otherwise they delegate to the core. Initial either initialises the core directly, or starts
 * SipCoreService and finishes initialising once a background thread sees that the service exists.
 */
package com.bravezo.siphone.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.ViewGroup;

import com.bravezo.siphone.websocket.InitConnectEvent;
import com.bravezo.siphone.websocket.NetConnectEvent;

import java.util.Timer;
import java.util.TimerTask;

public class SipPhoneCtrl {

	/**
	 * Shared controller, created lazily by Instance() and kept for the life of the process.
	 */
	private static SipPhoneCtrl _instance = null;

	/**
	 * Created in Initial on the thread that starts the service; the polling thread posts
	 * OnServiceComplete through it, so core initialisation runs back on that thread rather than on
	 * the poller.
	 */
	private Handler _mHandler;
	/**
	 * Poller started by Initial in service mode; the thread clears this field itself once it has
	 * posted its work.
	 */
	private ServiceStartThread _mThread;
	private SipCoreCenter oCenter = null;
	/**
	 * Last registration state reported by the core; it suppresses repeated reports and is the
	 * guard for UnRegister.
	 */
	private SipCoreEvent.RegistrationState _mUAState = SipCoreEvent.RegistrationState.RegistrationNone;
	/**
	 * Last call state; it is set from every core call event, forced to CallReleased by Disconnect
	 * and to Idle by UnInitial, and checked by every call-control method.
	 */
	private SipCoreEvent.CallState _mCallStatus = SipCoreEvent.CallState.Idle;
	/**
	 * Last media state reported by the core; it decides whether the audio-only or video-only
	 * controls (Mute, Hold, ChangeCamera, Update and others) may run.
	 */
	private SipCoreEvent.MediaState _mMediaStatus = SipCoreEvent.MediaState.mediaNone;
	//webCall event
	private IEvent _callBackEvent = null;

	/**
	 * Listener with empty default bodies, so an app overrides only the events it needs; one
	 * instance is held at a time through RegisterEvent.
	 */
	public static abstract class IEvent {
		public void onRegistrationStateChanged(SipCoreEvent.RegistrationState level, String message) {}

		public void onCallStateChanged(SipCoreCall call, SipCoreEvent.CallState state, String message) {}

		public void onMessage(int messageType, String message) {}

		public void onInfo(String infoType, String content) {}

		public void onMediaStatics(SipCoreEvent.VedioInfo videoInfo) {}

		public void onCallStatistics(SipCoreEvent.CallStatictics callStatictics) {}

		public void onMediaConsultation(String fileName, String sipMessage) {}

		public void onDebugEvent(String flag, String message) {}

		public void onScreenRecord(String fileName) {}

		public void onFacePositionChanged(int xPosition, int yPosition, int distance) {}

		/**
		 * Receives the status and info from the core's network connection events, not from SIP
		 * registration.
		 */
		public void onInitialStatusChange(int level, String info) {}
	}

	/**
	 * Builds the controller around the core singleton and installs all three event sinks, so
	 * events flow to the listener as soon as one is registered.
	 */
	public SipPhoneCtrl() {
		oCenter = SipCoreCenter.instance();
		// Core SIP event sink: it updates the cached state fields and relays each event to
		// _callBackEvent when one is set.
		oCenter.SetEventEntrance(new SipCoreEvent() {

			@Override
			public void onRegistrationStateChanged(SipCoreEvent.RegistrationState level, String message) {
				// Drops a report equal to the cached state, so the listener sees each change once;
				// for example, RegistrationOk arriving twice yields only one callback.
				if(_mUAState == level)
					return;

				SipCoreUtils.log(Log.INFO, "SipPhoneCtrl", String.format("onRegistrationStateChanged(%s)\n", level.toString()));
				if(_callBackEvent!=null)
					_callBackEvent.onRegistrationStateChanged(level, message);

				// Stored after the listener runs, so a listener that calls UnRegister from inside
				// this callback is still checked against the previous state.
				_mUAState = level;
				if(level == RegistrationState.RegistrationNone ||
						level == RegistrationState.RegistrationFailed ||
						level == RegistrationState.RegistrationCleared)
				{
				}
				else if(level == RegistrationState.RegistrationProgress)
				{
				}
				else if(level == RegistrationState.RegistrationOk)
				{}
			}

			@Override
			public void onCallStateChanged(SipCoreCall call, SipCoreEvent.CallState state,
										   String message) {
				// Stored before forwarding and with no duplicate filter, so a listener that calls
				// Answer or Disconnect from inside the callback is checked against the new state.
				_mCallStatus = state;
				SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("onCallStateChanged(%s,%s,%s)\n", state.toString(), call.mediaType.toString(), call.mediaState.toString()));
				if(_callBackEvent!=null)
					_callBackEvent.onCallStateChanged(call, state, message);

				if(state == SipCoreEvent.CallState.IncomingReceived)
				{}
				else if(state == SipCoreEvent.CallState.OutgoingRinging)
				{}
				else if(state == SipCoreEvent.CallState.CallEnd ||
						state == SipCoreEvent.CallState.Error ||
						state == SipCoreEvent.CallState.CallReleased)
				{}
				else if(state == SipCoreEvent.CallState.Connected)
				{}
			}

			@Override
			public void onMessage(int messageType, String message) {
				if(_callBackEvent!=null)
					_callBackEvent.onMessage(messageType, message);
			}

			@Override
			public void onInfo(String infoType, String content) {
				if(_callBackEvent!=null)
					_callBackEvent.onInfo(infoType, content);
			}

			@Override
			public void onMediaStateChanged(SipCoreEvent.MediaState level, String message) {
				// Media state is only cached here and is not passed on to the listener.
				_mMediaStatus = level;
			}

			@Override
			public void onMediaStatics(SipCoreEvent.VedioInfo videoInfo) {
				if(_callBackEvent!=null)
					_callBackEvent.onMediaStatics(videoInfo);
			}

			@Override
			public void onCallStatistics(SipCoreEvent.CallStatictics callStatictics) {
				if(_callBackEvent!=null)
					_callBackEvent.onCallStatistics(callStatictics);
			}

			@Override
			public void onMediaConsultation(String fileName, String sipMessage) {
				if(_callBackEvent!=null)
					_callBackEvent.onMediaConsultation(fileName,sipMessage);
			}

			@Override
			public void onDebugEvent(String type, String flag, String message) {
				if(_callBackEvent!=null)
					_callBackEvent.onDebugEvent(flag,message);
			}

			@Override
			public void onScreenRecord(String fileName) {
				if(_callBackEvent!=null)
					_callBackEvent.onScreenRecord(fileName);
			}
		});

		// Network connection changes reach the listener as onInitialStatusChange; this is separate
		// from the one-shot InitConnectEvent that Initial installs.
		oCenter.SetNetEntrance(new NetConnectEvent() {
			public void OnConnectStatusChange(int status, String info) {
				if(_callBackEvent!=null)
					_callBackEvent.onInitialStatusChange(status, info);
			}
		});

		// Face-position reports from the camera go straight to the listener without touching any
		// cached state.
		oCenter.SetCameraEntrance(new SipCoreCenter.CameraEvent(){
			@Override
			public void onFacePositionChanged(int xPosition, int yPosition, int distance){
				if(_callBackEvent!=null)
					_callBackEvent.onFacePositionChanged(xPosition,yPosition,distance);
			}
		});

		// permitAll lifts every StrictMode check for the thread running this constructor, so
		// blocking network or disk calls made later on that thread are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}
	
	/**
	 * This setter and the other config-only ones just write SipConfig; paired setters such as
	 * SetSipHeartBeatInterval also call the core directly.
	 */
	public String GetServer()
	{
		return oCenter.GetSipConfig().getServer();
	}
	
	public void SetServer(String value)
	{
		oCenter.GetSipConfig().setServer(value);
	}
	
	public String GetDomain()
	{
		return oCenter.GetSipConfig().getDomain();
	}
	
	public void SetDomain(String value)
	{
		oCenter.GetSipConfig().setDomain(value);
	}
	
	public String GetNumber()
	{
		return oCenter.GetSipConfig().getNumber();
	}
	
	public void SetNumber(String value)
	{
		oCenter.GetSipConfig().setNumber(value);
	}
	
	public String GetPassWord()
	{
		return oCenter.GetSipConfig().getPassWord();
	}
	
	public void SetPassWord(String value)
	{
		oCenter.GetSipConfig().setPassWord(value);
	}
	
	public String GetServiceKey()
	{
		return oCenter.GetSipConfig().getServiceKey();
	}
	
	public void SetServiceKey(String value)
	{
		oCenter.GetSipConfig().setServiceKey(value);
	}
	
	public String GetRouteKey()
	{
		return oCenter.GetSipConfig().getRouteKey();
	}
	
	public void SetRouteKey(String value)
	{
		oCenter.GetSipConfig().setRouteKey(value);
	}
	
	public String GetAuthName()
	{
		return oCenter.GetSipConfig().getAuthName();
	}
	
	public void SetAuthName(String value)
	{
		oCenter.GetSipConfig().setAuthName(value);
	}
	
	public int GetAuthType()
	{
		return oCenter.GetSipConfig().getAuthType();
	}
	
	public void SetAuthType(int value)
	{
		oCenter.GetSipConfig().setAuthType(value);
	}
	
	public int GetServerPort()
	{
		return oCenter.GetSipConfig().getServerPort();
	}
	
	public void SetServerPort(int value)
	{
		oCenter.GetSipConfig().setServerPort(value);
	}

	public int GetSipHeartBeatInterval()
	{
		return oCenter.GetSipConfig().GetSipHeartBeatInterval();
	}

	public void SetSipHeartBeatInterval(int value)
	{
		// The value is written to the config and also applied to the core at once, so a change
		// takes effect without re-initialising.
		oCenter.GetSipConfig().SetSipHeartBeatInterval(value);
		oCenter.SetHeartBeatInterval(value);
	}

	public int GetSipHeartBeatType()
	{
		return oCenter.GetSipConfig().GetSipHeartBeatType();
	}

	public void SetSipHeartBeatType(int value)
	{
		// As with the heartbeat interval, this is stored in the config and pushed to the core
		// immediately.
		oCenter.GetSipConfig().SetSipHeartBeatType(value);
		oCenter.SetHeartBeatType(value);
	}

	public SipCoreEvent.MediaType GetMeidaType()
	{
		return oCenter.GetSipConfig().getMeidaType();
	}
	
	public void SetMeidaType(SipCoreEvent.MediaType value)
	{
		// The media type is both stored and applied to the core straight away.
		oCenter.GetSipConfig().setMeidaType(value);
		oCenter.SetMeidaType(value);
	}
	
	public SipCoreEvent.VideoMode GetVideoMode()
	{
		return oCenter.GetSipConfig().getVideoMode();
	}
	
	public void SetVideoMode(SipCoreEvent.VideoMode value)
	{
		oCenter.GetSipConfig().setVideoMode(value);
	}
	
	public int GetTraceFlag()
	{
		return oCenter.GetSipConfig().getTraceFlag();
	}
	
	public void SetTraceFlag(int value)
	{
		// The trace flag goes to the config and to the core in the same call.
		oCenter.GetSipConfig().setTraceFlag(value);
		oCenter.SetTraceFlag(value);
	}

	public int GetSipEncryptType()
	{
		return oCenter.GetSipConfig().getSipEncryptType();
	}

	public void SetSipEncryptType(int value)
	{
		oCenter.GetSipConfig().setSipEncryptType(value);
	}

	public int GetFileFlag()
	{
		return oCenter.GetSipConfig().getFileFlag();
	}
	
	public void SetFileFlag(int value)
	{
		oCenter.GetSipConfig().setFileFlag(value);
	}
	
	public boolean GetSipService()
	{
		return oCenter.GetSipConfig().getSipService();
	}
	
	public void SetSipService(boolean value)
	{
		oCenter.GetSipConfig().setSipService(value);
	}
	
	public boolean GetWakeUpApp()
	{
		return oCenter.GetSipConfig().getWakeUpApp();
	}
	
	public void SetWakeUpApp(boolean value)
	{
		oCenter.GetSipConfig().setWakeUpApp(value);
	}
	
	public String GetSurpportCodecs()
	{
		return oCenter.GetSipConfig().getSurpportCodecs();
	}
	
	public void SetSurpportCodecs(String value)
	{
		// The audio codec list is stored and handed to the core immediately; the video list setter
		// below works the same way.
		oCenter.GetSipConfig().setSurpportCodecs(value);
		oCenter.SetSurpportCodecs(value);
	}
	
	public String GetSurpportVCodecs()
	{
		return oCenter.GetSipConfig().getSurpportVCodecs();
	}
	
	public void SetSurpportVCodecs(String value)
	{
		oCenter.GetSipConfig().setSurpportVCodecs(value);
		oCenter.SetSurpportVCodecs(value);
	}
	
	public int GetDefaultCodec()
	{
		return oCenter.GetSipConfig().getDefaultCodec();
	}
	
	public void SetDefaultCodec(int value)
	{
		oCenter.GetSipConfig().setDefaultCodec(value);
	}
	
	public int GetDefaultVCodec()
	{
		return oCenter.GetSipConfig().getDefaultVCodec();
	}
	
	public void SetDefaultVCodec(int value)
	{
		oCenter.GetSipConfig().setDefaultVCodec(value);
	}
	
	public String[] GetAllCodecs()
	{
		return oCenter.GetSipConfig().getAllSurpportCodecs();
	}
	
	public String[] GetAllVCodecs()
	{
		return oCenter.GetSipConfig().getAllSurpportVCodecs();
	}
	
	public boolean GetSurpportVedio()
	{
		return oCenter.GetSipConfig().getSurpportVedio();
	}
	
	public void SetSurpportVedio(boolean value)
	{
		// The core is called only when the value actually changes, so setting the current value
		// again is a no-op.
		if(value != oCenter.GetSipConfig().getSurpportVedio())
		{
			oCenter.GetSipConfig().setSurpportVedio(value);
			oCenter.SetSurpportVedio(value);
		}
	}
	
	public boolean GetAutoRegister()
	{
		return oCenter.GetSipConfig().getAutoRegister();
	}
	
	public void SetAutoRegister(boolean value)
	{
		oCenter.GetSipConfig().setAutoRegister(value);
	}
	
	public String GetDefaultIp()
	{
		return oCenter.GetSipConfig().getDefaultIP();
	}
	
	public void SetDefaultIp(String value)
	{
		// An empty value clears the outbound-default-IP flag and any other value sets it; the
		// address itself is stored in either case, and isEmpty and equals("") test the same
		// condition.
		if(value.isEmpty() || value.equals(""))
			oCenter.GetSipConfig().setOutDefaultIP(false);
		else
			oCenter.GetSipConfig().setOutDefaultIP(true);
		oCenter.GetSipConfig().setDefaultIP(value);
	}
	
	public String GetXPath()
	{
		return oCenter.GetSipConfig().getXPath();
	}
	
	public void SetXPath(String value)
	{
		oCenter.GetSipConfig().setXPath(value);
	}

	public SipCoreEvent.TransferMode GetTransferMode()
	{
		return oCenter.GetSipConfig().getSocketTransferMode();
	}

	public void SetTransferMode(SipCoreEvent.TransferMode value)
	{
		oCenter.GetSipConfig().setSocketTransferMode(value);
	}

	public SipCoreEvent.TimerType GetTimerType()
	{
		return oCenter.GetSipConfig().getTimerType();
	}

	public void SetTimerType(SipCoreEvent.TimerType value)
	{
		oCenter.GetSipConfig().setTimerType(value);
	}

	public boolean GetAgcEnable()
	{
		return oCenter.GetSipConfig().getAgcEnable();
	}

	public void SetAgcEnable(boolean value)
	{
		oCenter.GetSipConfig().setAgcEnable(value);
		// Like the two enable setters that follow, this stores the flag and then applies it to the
		// core.
		oCenter.setAgcEnable(value);
	}

	public boolean GetNsEnable()
	{
		return oCenter.GetSipConfig().getNsEnable();
	}

	public void SetNsEnable(boolean value)
	{
		oCenter.GetSipConfig().setNsEnable(value);
		oCenter.setNsEnable(value);
	}

	public boolean GetEcEnable()
	{
		return oCenter.GetSipConfig().getEcEnable();
	}

	public void SetEcEnable(boolean value)
	{
		oCenter.GetSipConfig().setEcEnable(value);
		oCenter.setEcEnable(value);
	}

	public boolean GetCallStatics()
	{
		return oCenter.GetSipConfig().getCallStatics();
	}

	public void SetCallStatics(boolean value)
	{
		oCenter.GetSipConfig().setCallStatics(value);
	}

	public boolean GetLoadSingleMediaLib()
	{
		return oCenter.GetSipConfig().getLoadSingleMediaLib();
	}

	public void SetLoadSingleMediaLib(boolean value)
	{
		oCenter.GetSipConfig().setLoadSingleMediaLib(value);
	}

	public String GetBackServer()
	{
		return oCenter.GetSipConfig().getBackServer();
	}

	public void SetBackServer(String value)
	{
		oCenter.GetSipConfig().setBackServer(value);
	}

	public String GetBackDomain()
	{
		return oCenter.GetSipConfig().getBackDomain();
	}

	public void SetBackDomain(String value)
	{
		oCenter.GetSipConfig().setBackDomain(value);
	}

	public int GetBackServerPort()
	{
		return oCenter.GetSipConfig().getBackServerPort();
	}

	public void SetBackServerPort(int value)
	{
		oCenter.GetSipConfig().setBackServerPort(value);
	}

	static public final SipPhoneCtrl Instance() {
		// Lazy creation: the first caller triggers the constructor, and with it the event wiring
		// and the StrictMode policy change.
		if (_instance == null) {
	        _instance = new SipPhoneCtrl();
	     }
        return _instance;
    }

	public SipCoreCall GetSipCall()
	{
		return oCenter.GetSipCallInfo();
	}

	/**
	 * One-shot result callback for Initial, carrying a network connection status code.
	 */
	public interface OneInitParamCallBack{
		public void onInitResult(int status);
	}

	/**
	 * Records the context and initialises the core, either directly or through SipCoreService
	 * depending on getSipService. In service mode with no service running it returns true before
	 * the core is initialised; otherwise it returns the core's Initial result.
	 */
	public boolean Initial(Context ctx, OneInitParamCallBack oneInitParamCallBack) {
		// A one-element array lets the anonymous listener clear the flag, since captured locals
		// must be effectively final.
		boolean[] isFirstInit = new boolean[]{true};
		// The network-status path is set up only when a callback is supplied; with null, Initial
		// goes straight to the context and service steps.
		if(oneInitParamCallBack != null){             //网络初始化参数回调
			oCenter.GetSipConfig().setCheckUpdConnect(true);
			// If the connection is already up, the callback fires at once with 200, synchronously
			// and before the core is initialised below.
			if(oCenter.GetNetConnectStatus()){
				SipCoreUtils.log(Log.INFO, "sipcore-android", "webSocket return direct\n");
				oneInitParamCallBack.onInitResult(200);
			}else{
				oCenter.SetInitConnectEvent(new InitConnectEvent() {
					@Override
					public void OnConnectStatusChange(final int status, String info) {
						SipCoreUtils.log(Log.INFO, "sipcore-android", "OnConnectStatusChange("+status+")\n");
						// Only the first status is reported; the flag is cleared below whether or
						// not this branch ran, so later changes are ignored.
						if(isFirstInit[0]){
							// If the core is ready the result is delivered now on the event
							// thread; otherwise it is delivered 200 ms later on the Timer's own
							// thread.
							if(oCenter.IsServerReady()){
								oneInitParamCallBack.onInitResult(status);
							} else {
								Timer timer = new Timer();
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										oneInitParamCallBack.onInitResult(status);
										// Cancelling after the single run ends the Timer's
										// background thread.
										timer.cancel();
									}
								},200);
							}
						}
						isFirstInit[0] = false;
					}
				});
			}
		}

		// Stored before branching, because the service path reads the context back from the config
		// in OnServiceComplete and in the already-running case.
		oCenter.GetSipConfig().setContext(ctx);

		if(oCenter.GetSipConfig().getSipService())
		{
			// If the service isn't running yet, it is started and a poller waits for it; core
			// initialisation and auto-registration then happen later in OnServiceComplete.
			if(SipCoreService.getInstance() == null)
			{
				// Handler() binds to the calling thread's Looper, so Initial must be called from a
				// thread that has one in this branch.
				_mHandler = new Handler();
				ctx.startService(new Intent(Intent.ACTION_MAIN).setClass(ctx, SipCoreService.class));
				_mThread = new ServiceStartThread();
				_mThread.start();   
			}
			else 
				return oCenter.Initial(oCenter.GetSipConfig().getContext());
		}
		else 
			return oCenter.Initial(ctx);
		
		// Reached only after starting the service, so true here means the start was requested, not
		// that the core is initialised.
		return true;
	}

	/**
	 * Resets the cached call state to Idle first, whatever happens next. It tears down the core
	 * only when it is ready; for WebSocket transport an open connection is closed first. Any other
	 * transport mode returns false.
	 */
	public boolean UnInitial() {
		_mCallStatus = SipCoreEvent.CallState.Idle;
		if(oCenter.GetSipConfig().getSocketTransferMode() == SipCoreEvent.TransferMode.TransferMode_WebSocket) {
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::UnInitial(webSocketStatus:%s)", oCenter.GetNetConnectStatus()));
			if(oCenter.GetNetConnectStatus()) {         //当前webSocket网络状态为连接
				// A failed close returns false and leaves the core initialised.
				if (oCenter.syncCloseConnect()) {       //网络断开成功
					// The close succeeded, but if the core isn't ready the method falls through to
					// return false.
					if (oCenter.IsServerReady()) {
						return oCenter.UnInitial();
					}
				} else {
					return false;
				}
			} else {                                    //当前webSocket网络状态为非连接
				if (oCenter.IsServerReady()) {          //当前SIP初始化完成
					return oCenter.UnInitial();
				}
			}
		} else if(oCenter.GetSipConfig().getSocketTransferMode() == SipCoreEvent.TransferMode.TransferMode_Udp) {
			if (oCenter.IsServerReady()) {
				return oCenter.UnInitial();
			}
		}
		return false;
	}

	public void Iterate() {
		// Does nothing until the core is ready, so it can be called on a loop before Initial
		// completes.
		if (oCenter.IsServerReady()) {
			oCenter.Iterate();
		}
	}

	public boolean Register() {
		// No state check here; the core decides whether a registration attempt is valid.
		return oCenter.Register();
	}

	public boolean UnRegister() {
		// Only an Ok or in-progress registration can be undone; for example, after
		// RegistrationFailed this logs and returns false without calling the core.
		if (_mUAState != SipCoreEvent.RegistrationState.RegistrationOk && _mUAState != SipCoreEvent.RegistrationState.RegistrationProgress) {
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::UnRegister(%s)\n", _mUAState.toString()));
			return false;
		}
		return oCenter.UnRegister();
	}

	public boolean DoCall(String phoneNumber, String existCallId) {
		// A new call may start only from Idle, CallEnd, Error or CallReleased; for example, while
		// Connected or OutgoingRinging it returns false.
		if (_mCallStatus != SipCoreEvent.CallState.CallReleased &&
				_mCallStatus != SipCoreEvent.CallState.Idle &&
				_mCallStatus != SipCoreEvent.CallState.CallEnd &&
				_mCallStatus != SipCoreEvent.CallState.Error) {
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::DoCall(bad status:%s,%s)\n", phoneNumber, _mCallStatus.toString()));
			return false;
		}
		return oCenter.DoCall(phoneNumber, existCallId);
	}

	public boolean Share(String callId, Intent data) {
		// Sharing is allowed only on a connected call.
		if(_mCallStatus == SipCoreEvent.CallState.Connected) {
			return oCenter.Share(callId, data);
		} else {
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::Share(bad status:%s)\n", _mCallStatus.toString()));
			return false;
		}
	}

	public boolean Answer() {
		// Answering is allowed only while a call is incoming or ringing outward.
		if (_mCallStatus != SipCoreEvent.CallState.IncomingReceived && _mCallStatus != SipCoreEvent.CallState.OutgoingRinging) {
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::Answer(%s)\n", _mCallStatus.toString()));
			return false;
		}
		
		return oCenter.PickupCall();
	}
	
	public boolean Disconnect() {
		// Any active or setting-up call state may be ended; Idle, CallEnd, Error and CallReleased
		// are refused.
		if(_mCallStatus == SipCoreEvent.CallState.IncomingReceived || 
				_mCallStatus == SipCoreEvent.CallState.OutgoingRinging || 
				_mCallStatus == SipCoreEvent.CallState.OutgoingProgress || 
				_mCallStatus == SipCoreEvent.CallState.OutgoingInit ||
				_mCallStatus == SipCoreEvent.CallState.Connected)
		{
			// Marked released before the core call, and even if TerminateCall fails, so a second
			// Disconnect is refused and DoCall is allowed at once.
			_mCallStatus = SipCoreEvent.CallState.CallReleased;
			return oCenter.TerminateCall();
		}
		else
		{
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::Disconnect(bad status:%s)\n", _mCallStatus.toString()));
			return false;
		}
	}

	public boolean Reject(String callId) {
		// Only an incoming, unanswered call can be rejected.
		if(_mCallStatus == SipCoreEvent.CallState.IncomingReceived)
		{
			return oCenter.RejectCall(callId);
		}
		else
		{
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::Reject(bad status:%s,%s)\n", callId, _mCallStatus.toString()));
			return false;
		}
	}

	public boolean SendDtmf(int dtmf, int inbandflag)
	{
		// DTMF, messages and INFO (the next two methods) all need a connected call.
		if(_mCallStatus == SipCoreEvent.CallState.Connected)
			return oCenter.SendDtmf(dtmf, inbandflag);
		else
		{
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::SendDtmf(%s)\n", _mCallStatus.toString()));
			return false;
		}
	}

	public boolean SendMessage(String message)
	{
		if(_mCallStatus == SipCoreEvent.CallState.Connected)
			return oCenter.SendMessage(message);
		else
		{
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::SendMessage(bad status:%s,%s)\n", _mCallStatus.toString(), message));
			return false;
		}
	}

	public boolean SendInfo(String infoType, String message)
	{
		if(_mCallStatus == SipCoreEvent.CallState.Connected)
			return oCenter.SendInfo(infoType, message);
		else
		{
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::SendInfo(bad status:%s,%s,%s)\n", _mCallStatus.toString(), infoType, message));
			return false;
		}
	}

	public boolean Update(boolean video)
	{
		if(_mCallStatus == SipCoreEvent.CallState.Connected)
		{
			// Forwards only a real switch: video=true with mediaAudio reaches the core, while
			// video=true with mediaAudioVedio, or video=false with mediaAudio, logs "same media"
			// and returns false.
			if( (!video && (_mMediaStatus == SipCoreEvent.MediaState.mediaVedio || _mMediaStatus == SipCoreEvent.MediaState.mediaAudioVedio)) ||
				(video && _mMediaStatus == SipCoreEvent.MediaState.mediaAudio))
				return oCenter.Update(video);
			else
			{
				SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::Update(same media:%s,%s)\n",
						_mMediaStatus.toString(), video ? "video" : "audio"));
				return false;
			}
		}
		else
		{
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::Update(bad status:%s,%s)\n",
					_mCallStatus.toString(), video ? "video" : "audio"));
			return false;
		}
	}

	public boolean StartScreenRecord() {
		// Recording can start or stop only while connected; there is no check against a recording
		// already running.
		if (_mCallStatus == SipCoreEvent.CallState.Connected) {
			return oCenter.StartScreenRecord();
		} else {
			SipCoreUtils.log(Log.INFO, "sipcore-android",
					String.format("######## SipPhoneCtrl::StartScreenRecord(bad status:%s)\n", _mCallStatus.toString()));
			return false;
		}
	}

	public boolean StopScreenRecord() {
		if (_mCallStatus == SipCoreEvent.CallState.Connected) {
			return oCenter.StopScreenRecord("");
		} else {
			SipCoreUtils.log(Log.INFO, "sipcore-android",
					String.format("######## SipPhoneCtrl::StopScreenRecord(bad status:%s)\n", _mCallStatus.toString()));
			return false;
		}
	}

	public String GetSpKey(String spType) {
		// The key is available during any setting-up or connected call state; otherwise the method
		// returns an empty string instead of false.
		if (_mCallStatus == SipCoreEvent.CallState.IncomingReceived ||
				_mCallStatus == SipCoreEvent.CallState.OutgoingRinging ||
				_mCallStatus == SipCoreEvent.CallState.OutgoingProgress ||
				_mCallStatus == SipCoreEvent.CallState.OutgoingInit ||
				_mCallStatus == SipCoreEvent.CallState.Connected) {
			return oCenter.GetSpKey(spType);
		} else {
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::GetSpKey(bad status:%s)\n", _mCallStatus.toString()));
			return "";
		}
	}

	//判断呼叫状态下是否可以点击“静音按钮”
	public boolean Mute(boolean flag){
		// Needs a connected call that carries audio; flag is passed through as the first
		// SetAudioPlay argument.
		if((_mCallStatus == SipCoreEvent.CallState.Connected)
				&& ((_mMediaStatus == SipCoreEvent.MediaState.mediaAudio) || (_mMediaStatus == SipCoreEvent.MediaState.mediaAudioVedio)))
			return oCenter.SetAudioPlay(flag,true);
		else{
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::Mute(bad status:%s)\n", _mCallStatus.toString()));
			return false;
		}
	}

	//判断呼叫状态下是否可以点击“hold button”
	public boolean Hold(){
		// Same gate as Mute; hold is SetAudioPlay with both arguments false.
		if((_mCallStatus == SipCoreEvent.CallState.Connected)
				&& ((_mMediaStatus == SipCoreEvent.MediaState.mediaAudio) || (_mMediaStatus == SipCoreEvent.MediaState.mediaAudioVedio)))
			return oCenter.SetAudioPlay(false,false);
		else{
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::Hold(bad status:%s)\n", _mCallStatus.toString()));
			return false;
		}
	}

	//判断呼叫状态下是否可以点击“Resume button”
	public boolean Resume(){
		// Same gate; resume is SetAudioPlay with both arguments true.
		if((_mCallStatus == SipCoreEvent.CallState.Connected)
				&& ((_mMediaStatus == SipCoreEvent.MediaState.mediaAudio) || (_mMediaStatus == SipCoreEvent.MediaState.mediaAudioVedio)))
			return oCenter.SetAudioPlay(true,true);
		else{
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::Resume(bad status:%s)\n", _mCallStatus.toString()));
			return false;
		}
	}

	//判断呼叫状态下是否可以点击“录像暂停button”
	public boolean SetVedioPlay(boolean flag,boolean hideflag){
		// Video controls need a connected call that carries video, either video alone or audio
		// with video.
		if((_mCallStatus == SipCoreEvent.CallState.Connected)
				&& ((_mMediaStatus == SipCoreEvent.MediaState.mediaVedio) || (_mMediaStatus == SipCoreEvent.MediaState.mediaAudioVedio)))
			return oCenter.SetVedioPlay(flag,hideflag);
		else{
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::SetVedioPlay(bad status:%s)", _mCallStatus.toString()));
			return false;
		}
	}

	//在通话接听时更新surfaceView
	public void SetVideoView(ViewGroup localView,ViewGroup remoteView){
		SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::SetVideoView()"));
		// Both views are stored in the config before UpdateView, so the core picks up the new
		// views; there is no call-state check.
		oCenter.GetSipConfig().setVideoLocalSurface(localView);
		oCenter.GetSipConfig().setVideoRemoteSurface(remoteView);
		oCenter.UpdateView();
	}

	//呼叫接听时是否可以使用 SPEAKER
	public boolean SetSpeakMode(){
		// The speaker can be toggled only on a connected call that carries audio.
		if((_mCallStatus == SipCoreEvent.CallState.Connected)
				&& ((_mMediaStatus == SipCoreEvent.MediaState.mediaAudio) || (_mMediaStatus == SipCoreEvent.MediaState.mediaAudioVedio)))
			return oCenter.SetSpeakMode();
		else{
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::SetSpeakMode(bad status:%s)", _mCallStatus.toString()));
			return false;
		}
	}

	//呼叫接听时是否可以点击“切换摄像头”
	public boolean ChangeCamera(){
		// The camera can be switched only when the connected call carries video.
		if((_mCallStatus == SipCoreEvent.CallState.Connected)
				&& ((_mMediaStatus == SipCoreEvent.MediaState.mediaVedio) || (_mMediaStatus == SipCoreEvent.MediaState.mediaAudioVedio)))
			return oCenter.ChangeCamera();
		else{
			SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::ChangeCamera(bad status:%s)", _mCallStatus.toString()));
			return false;
		}
	}

	//设置媒体协商结果
	public int SetMediaConsultationResult(String fileName, String sipMessage){
		SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::SetMediaConsultationResult()", fileName, sipMessage));
		// No state check; the core's integer result is returned as is.
		return oCenter.SetMediaConsultationResult(fileName, sipMessage);
	}

	//上传日志接口
	public int UploadLog(String strServer, int nPort, Context context){
		//日志标记开关未开启
		if(GetFileFlag() == 0) return -1;

		SipCoreUtils.log(Log.INFO, "sipcore-android", String.format("######## SipPhoneCtrl::UploadLog()"));
		// Returns -1 without uploading when the file flag is 0; otherwise it returns whatever
		// UploadFile2 reports.
		return SipCoreUtils.getInstance().UploadFile2(strServer, nPort, context);
	}

	//WebCall事件
	public void RegisterEvent(IEvent event){
		// Replaces any earlier listener; passing null stops all forwarding, since every relay
		// checks for null.
		_callBackEvent = event;
	}

	/**
	 * Runs on the Handler's thread once the service exists. It initialises the core with the
	 * stored context and then registers if auto-register is on; Initial's result is not checked
	 * before Register.
	 */
	private void OnServiceComplete() {
		if (SipCoreService.getInstance() != null) {
			oCenter.Initial(oCenter.GetSipConfig().getContext());

			if (oCenter.GetSipConfig().getAutoRegister())
				oCenter.Register();
		}
	}

    public void SoundStopRightNow(){
		oCenter.SoundStopRightNow();
	}

	public void enableFaceDetection(boolean enable, Context context){
		oCenter.enableFaceDetection(enable, context);
	}

	public boolean stopVideoSource(){
		return oCenter.stopVideoSource();
	}

	public boolean startVideoSource(){
		return oCenter.startVideoSource();
	}

	public String GetVersion() {
		// A fixed literal that is not read from the config or the core.
		return "1.0.0.5.220722";
	}

	/**
	 * Polls every 30 ms until SipCoreService.getInstance() returns non-null, then posts
	 * OnServiceComplete to _mHandler. An interrupt ends the thread with a RuntimeException and
	 * nothing is posted.
	 */
	private class ServiceStartThread extends Thread {
		public void run() {
			while (SipCoreService.getInstance() == null) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}	
			_mHandler.post(new Runnable() {
			  public void run() {
			      OnServiceComplete();
			    }
			 });
			// Clears the controller's reference once the work is posted; the thread then ends.
			_mThread = null;
		}
	}
}
