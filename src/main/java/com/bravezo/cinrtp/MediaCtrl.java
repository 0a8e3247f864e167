/*
 * Wraps one media engine instance for SIP calls. Create registers the native context, builds the
 * engine and publishes it to EngineUits; Destory undoes those steps in reverse. In between, the
 * setters configure audio and video channels, ports and codecs ahead of startVoe or startVie.
 * Engine messages, RTCP statistics and video rates flow back through the registered IEvent.
 */
package com.bravezo.cinrtp;

import android.content.Context;
import android.view.ViewGroup;

import org.webrtc.webrtcdemo.EngineUits;
import org.webrtc.webrtcdemo.MediaEngine;
import org.webrtc.webrtcdemo.NativeWebRtcContextRegistry;

/**
 * RTP voice/video media for SipCoreCenter: every call is handed to the webrtcdemo MediaEngine.
 * Calls made before Create or after Destory do nothing.
 */
public class MediaCtrl {
    /**
     * Callbacks are forwarded from the engine's observer; each one is dropped while no listener is
     * registered.
     */
    public interface IEvent {
        void onMessage(String sMsg);
        void onCallStatics(int fractionLost, int cumulativeLost, int extendedMax, int jitterSamples, int rttMs);
        void onVedioInfo(int inFps, int outFps, int inKbps, int outKbps, int inWidth, int inHeight, int packetLoss);
    }

    // same order as SipCoreConfig's payload lists "0|8|102|120" and "100|127"
    private static final String[] _strCodecs = {"PCMU", "PCMA", "iLBC", "opus"};
    private static final String[] _strVCodecs = {"VP8", "H264"};
    /**
     * Positions matter: setResolutionIndex reads width and height from this list by index.
     */
    private static final String[] _strResolutions = {"176x144", "320x240", "352x288", "640x480", "1280x720"};

    private IEvent _event = null;
    private MediaEngine _engine = null;
    private NativeWebRtcContextRegistry _registry = null;

    /**
     * Each getter returns a clone, so callers cannot change the shared arrays.
     */
    public static String[] GetSurpportCodec() { return _strCodecs.clone(); }
    public static String[] GetSurpportVideoCodec() { return _strVCodecs.clone(); }
    public static String[] resolutionsAsString() { return _strResolutions.clone(); }

    public String getVersion() { return "cinrtp-1.0/" + MediaEngine.GetVersion(); }

    /**
     * Can be called before or after Create. The observer reads _event on every callback, so
     * passing null silences events at once.
     */
    public void RegisterEvent(IEvent event) { _event = event; }

    public void Create(Context context, boolean bVideo) {
        // A second Create is ignored even with a different bVideo; Destory must run first to
        // switch modes.
        if (_engine != null)
            return;
        _registry = new NativeWebRtcContextRegistry();
        // The registry is registered before the engine is built and unregistered only after the
        // engine is disposed.
        _registry.DoRegister(context, bVideo);
        _engine = new MediaEngine(context, bVideo, new MediaEngine.Observer() {
            public void OnMessage(String sMsg) {
                if (_event != null) _event.onMessage(sMsg);
            }
            public void OnCallStatics(int fractionLost, int cumulativeLost, int extendedMax, int jitterSamples, int rttMs) {
                if (_event != null) _event.onCallStatics(fractionLost, cumulativeLost, extendedMax, jitterSamples, rttMs);
            }
            public void OnVideoInfo(int inFps, int outFps, int inKbps, int outKbps, int inWidth, int inHeight, int packetLoss) {
                if (_event != null) _event.onVedioInfo(inFps, outFps, inKbps, outKbps, inWidth, inHeight, packetLoss);
            }
        });
        EngineUits.getInstance().setContext(context);
        // EngineUits receives the context and this engine so code outside this class can use them.
        EngineUits.getInstance().SetMediaEngine(_engine);
    }

    public void Destory() {
        if (_engine == null)
            return;
        _engine.dispose();
        // The shared reference is cleared before _engine is nulled, so EngineUits does not keep a
        // disposed engine once this returns.
        EngineUits.getInstance().SetMediaEngine(null);
        _engine = null;
        _registry.DoUnRegister();
        _registry = null;
    }

    public void setCoreTrace(boolean b) { if (_engine != null) _engine.setTrace(b); }
    public void setAudioEnabled(boolean b) { if (_engine != null) _engine.setAudio(b); }
    public void setAgcEnabled(boolean b) { if (_engine != null) _engine.setAgc(b); }
    public void setNsEnabled(boolean b) { if (_engine != null) _engine.setNs(b); }
    public void setEcEnabled(boolean b) { if (_engine != null) _engine.setEc(b); }
    public void setSpeakerEnabled(boolean b) { if (_engine != null) _engine.setSpeaker(b); }
    public void setDtmfBandType(boolean bInband) { if (_engine != null) _engine.setDtmfInband(bInband); }
    public void setRemoteIp(String strIp) { if (_engine != null) _engine.setRemoteIp(strIp); }

    public void createSession() { if (_engine != null) _engine.createVoiceChannel(); }
    public void setAudioCodec(int nPayloadType, int nClockRate) { if (_engine != null) _engine.setAudioCodec(nPayloadType, nClockRate); }
    public void setAudioLocalPort(int nPort) { if (_engine != null) _engine.setAudioLocalPort(nPort); }
    public void setAudioRemotePort(int nPort) { if (_engine != null) _engine.setAudioRemotePort(nPort); }
    public void setSendAudio(boolean b) { if (_engine != null) _engine.setSendAudio(b); }
    public void setRecvAudio(boolean b) { if (_engine != null) _engine.setRecvAudio(b); }
    /**
     * Methods with an int result give -1 when no engine exists and otherwise return the engine's
     * result unchanged.
     */
    public int startVoe() { return _engine == null ? -1 : _engine.startVoice(); }
    public int stopVoe() { return _engine == null ? -1 : _engine.stopVoice(); }
    public int sendDtmf(int nDigit) { return _engine == null ? -1 : _engine.sendDtmf(nDigit); }
    public void getRtcpCallStatics() { if (_engine != null) _engine.getRtcpCallStatics(); }

    public void setVideoView(ViewGroup remoteView, ViewGroup localView) { if (_engine != null) _engine.setViews(remoteView, localView); }
    public void createVideoSession() { if (_engine != null) _engine.createVideoChannel(); }
    public void setSendVideo(boolean b) { if (_engine != null) _engine.setSendVideo(b); }
    public void setReceiveVideo(boolean b) { if (_engine != null) _engine.setReceiveVideo(b); }
    public void setVideoCodec(int nPayloadType, int nClockRate) { if (_engine != null) _engine.setVideoCodec(nPayloadType, nClockRate); }
    public void setVideoLocalPort(int nPort) { if (_engine != null) _engine.setVideoLocalPort(nPort); }
    public void setVideoRemotePort(int nPort) { if (_engine != null) _engine.setVideoRemotePort(nPort); }
    public void setNack(boolean b) { if (_engine != null) _engine.setNack(b); }
    public void setViewSelection(int n) { if (_engine != null) _engine.setViewSelection(n); }
    public void changeCamera() { if (_engine != null) _engine.changeCamera(); }
    /**
     * Returns false both when no engine exists and when its video is not running.
     */
    public boolean IsVieStart() { return _engine != null && _engine.isVideoRunning(); }
    public int startVie() { return _engine == null ? -1 : _engine.startVideo(); }
    public int stopVie() { return _engine == null ? -1 : _engine.stopVideo(); }
    public int sendIFrame() { return _engine == null ? -1 : _engine.sendIFrame(); }

    public void setResolutionIndex(int nIndex) {
        // Out-of-range indexes are ignored. For example, index 3 selects "640x480", which splits
        // into width 640 and height 480.
        if (_engine == null || nIndex < 0 || nIndex >= _strResolutions.length)
            return;
        String[] wh = _strResolutions[nIndex].split("x");
        _engine.setResolution(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
    }
}
