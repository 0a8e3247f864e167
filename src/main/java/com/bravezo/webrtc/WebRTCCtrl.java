/*
 * Singleton that runs the WebRTC media of SIP calls and trades SDP text with its owner through
 * IWebRTCRTPEvent callbacks. It keeps up to two peer connections: a main leg with the shared audio
 * track and optional camera video, and a screen leg for screen capture. Init must run before any
 * offer or answer, because it builds the factory, the EGL context and the audio track. Negotiation
 * is asynchronous: each Leg is its own SdpObserver and reports its SDP only once ICE gathering
 * completes. Reports are posted to the main looper.
 */
package com.bravezo.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.bravezo.siphone.core.SipCoreUtils;
import com.bravezo.webrtc.peer.PeerConnectCallState;

import java.util.ArrayList;
import java.util.Collections;

import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class WebRTCCtrl {
    private static WebRTCCtrl _instance = null;
    /**
     * Report posts every IWebRTCRTPEvent callback here, so the owner receives them on the main
     * thread whichever WebRTC thread fired the event.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private Context _context;
    private RTCVideoConfiguration _videoCfg;
    private WebRTCClient.IWebRTCRTPEvent _rtpEvent;
    private EglBase _eglBase;
    private PeerConnectionFactory _factory;
    /**
     * Replaced on each EndRTPSesion; GetRtcpCallStatics fills whichever holder was current when it
     * made its request.
     */
    PeerConnectCallState _callState = new PeerConnectCallState();
    private SurfaceViewRenderer _localRender;
    private SurfaceViewRenderer _remoteRender;
    /**
     * Rebuilt by NewLeg on every local offer and every incoming remote offer; the previous
     * connection is disposed first.
     */
    private Leg _main;
    private Leg _screen;
    AudioTrack _audioTrack;
    /**
     * The first video leg creates the camera track and capturer, and every later leg reuses them,
     * including legs made after EndRTPSesion.
     */
    VideoTrack _videoTrack;
    VideoTrack _remoteVideoTrack;
    VideoCapturer _capturer;

    public static WebRTCCtrl getInstance()
    {
        if( _instance == null )
            _instance = new WebRTCCtrl();
        return _instance;
    }

    public String GetVersion()
    {
        return "webrtc-android-1.0";
    }

    /**
     * Stores cfg on every call but builds the factory only once, so later calls change only the
     * settings and their Context is ignored. A new camera index has no effect once the capturer
     * exists.
     */
    public void Init(Context context, RTCVideoConfiguration cfg)
    {
        _videoCfg = cfg;
        if( _factory != null )
            return;
        _context = context.getApplicationContext();
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(_context).createInitializationOptions());
        _eglBase = EglBase.create();
        _factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(_eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(_eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();
        // One audio track serves all main legs, so setSendAudio keeps its effect when a leg is
        // replaced.
        _audioTrack = _factory.createAudioTrack("audio0", _factory.createAudioSource(new MediaConstraints()));
    }

    public void SetRTPEventEntrance(WebRTCClient.IWebRTCRTPEvent event)
    {
        _rtpEvent = event;
    }

    public void OfferRTPSesion(String sId, boolean bVideo)
    {
        _main = NewLeg(_main, true, bVideo, null);
        _main.Offer();
    }

    /**
     * An update builds a brand-new main leg and offer instead of renegotiating the existing
     * connection, so candidates are gathered again.
     */
    public void OfferUpdateMediaSesion(String sId, boolean bVideo)
    {
        OfferRTPSesion(sId, bVideo);
    }

    /**
     * With bScreen false no capture data reaches NewLeg, which then takes its video branch: the
     * screen leg carries the camera track and starts camera capture.
     */
    public void OfferScreenSesion(String sId, boolean bScreen, Intent data)
    {
        _screen = NewLeg(_screen, false, true, bScreen ? data : null);
        _screen.Offer();
    }

    /**
     * Treats sdp as the answer to a pending offer, checking the screen leg first. Otherwise sdp is
     * a remote offer on a new main leg, with video only if the text contains m=video; for example,
     * an audio-only offer gives an audio-only leg and stops the camera.
     */
    public void AnswerRTPSesion(String sId, String sdp)
    {
        Leg leg = _screen != null && _screen._bOffering ? _screen : _main;
        if( leg != null && leg._bOffering )
        {
            // Cleared first, so when both legs are offering, the first answer completes the screen
            // leg and the next one completes the main leg.
            leg._bOffering = false;
            leg._peer.setRemoteDescription(leg, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            return;
        }
        _main = NewLeg(_main, true, sdp.contains("m=video"), null);
        // onSetSuccess sees this flag after the remote offer is applied and creates the answer,
        // which reaches the owner through OnAnswerRTPSession once gathering completes.
        _main._bAnswering = true;
        _main._peer.setRemoteDescription(_main, new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    public void ReAnswerRTPSesion(String sId, String sdp)
    {
        AnswerRTPSesion(sId, sdp);
    }

    /**
     * Stops camera capture but keeps the capturer and the local track; sId is used only to pass
     * back through OnEndSession.
     */
    public void EndRTPSesion(String sId)
    {
        CloseLeg(_screen);
        CloseLeg(_main);
        SetCapture(_capturer, false);
        _main = _screen = null;
        _remoteVideoTrack = null;
        _callState = new PeerConnectCallState();
        Report(() -> _rtpEvent.OnEndSession(sId));
    }

    /**
     * Index 0..15 maps into 0-9, *, #, A-D, so 10 sends * and 11 sends #. Each tone lasts 100 ms
     * with a 70 ms gap, and out-of-range values or a missing audio sender are ignored.
     */
    public void SendDtmf(int dtmf)
    {
        if( _main == null || _main._audioSender == null || dtmf < 0 || dtmf > 15 )
            return;
        boolean bSent = _main._audioSender.dtmf().insertDtmf(String.valueOf("0123456789*#ABCD".charAt(dtmf)), 100, 70);
        SipCoreUtils.log(4, "webrtc", String.format("SendDtmf(%d,%b)\n", dtmf, bSent));
    }

    public void setSendAudio(boolean bSend)
    {
        if( _audioTrack != null )
            _audioTrack.setEnabled(bSend);
    }

    /**
     * The flags live on the track objects, so a remote track adopted later in onSetSuccess does
     * not take on bRecv.
     */
    public void setSendRecvVideo(boolean bSend, boolean bRecv)
    {
        if( _videoTrack != null )
            _videoTrack.setEnabled(bSend);
        if( _remoteVideoTrack != null )
            _remoteVideoTrack.setEnabled(bRecv);
    }

    public void ChangeCamera()
    {
        if( !(_capturer instanceof CameraVideoCapturer) )
            return;
        ((CameraVideoCapturer) _capturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            public void onCameraSwitchDone(boolean bFront)
            {
                SipCoreUtils.log(4, "webrtc", String.format("ChangeCamera(front:%b)\n", bFront));
            }
            public void onCameraSwitchError(String error)
            {
                SipCoreUtils.log(4, "webrtc", String.format("ChangeCamera(%s)\n", error));
            }
        });
    }

    public void SetVideoView(ViewGroup remoteView, ViewGroup localView)
    {
        _remoteRender = PlaceRender(_remoteRender, remoteView, _remoteVideoTrack);
        _localRender = PlaceRender(_localRender, localView, _videoTrack);
    }

    public void stopVideoSource()
    {
        SetCapture(_capturer, false);
    }

    public void startVideoSource()
    {
        if( _main != null && _main._bVideo )
            SetCapture(_capturer, true);
    }

    public void GetRtcpCallStatics()
    {
        if( _main == null )
            return;
        // Captured so that stats arriving after EndRTPSesion has replaced _callState fill the
        // ended call's holder.
        final PeerConnectCallState callState = _callState;
        _main._peer.getStats(report -> {
            callState.SetRtcpStaticsInfo(report);
            Report(() -> _rtpEvent.OnCallStatics(callState._audioStaticInfo, callState._videoStaticInfo));
        });
    }

    private void Report(Runnable report)
    {
        if( _rtpEvent != null )
            _handler.post(report);
    }

    /**
     * Disposes only the peer connection and the leg's own screen capturer; the shared camera
     * capturer and tracks survive for later legs.
     */
    private void CloseLeg(Leg leg)
    {
        if( leg == null )
            return;
        leg._peer.dispose();
        if( leg._screenCapturer != null )
        {
            SetCapture(leg._screenCapturer, false);
            leg._screenCapturer.dispose();
        }
    }

    /**
     * Uses an empty ICE server list and the leg as observer. Screen data takes precedence;
     * otherwise video adds the shared camera track, creating it on first use, and an audio-only
     * main leg stops the camera, as OfferRTPSesion(id, false) does during a video call.
     */
    private Leg NewLeg(Leg old, boolean bMain, boolean bVideo, Intent screenData)
    {
        CloseLeg(old);
        Leg leg = new Leg();
        leg._bVideo = bVideo;
        leg._peer = _factory.createPeerConnection(new ArrayList<>(), leg);
        if( bMain )
            leg._audioSender = leg._peer.addTrack(_audioTrack, Collections.singletonList("stream0"));
        if( screenData != null )
        {
            leg._screenCapturer = new ScreenCapturerAndroid(screenData, new MediaProjection.Callback() {});
            leg._peer.addTrack(_factory.createVideoTrack("screen0", CreateSource(leg._screenCapturer, true)), Collections.singletonList("screen"));
            SetCapture(leg._screenCapturer, true);
        }else if( bVideo )
        {
            if( _capturer == null )
            {
                Camera2Enumerator cameras = new Camera2Enumerator(_context);
                _capturer = cameras.createCapturer(cameras.getDeviceNames()[_videoCfg.cameraIndex], null);
                _videoTrack = _factory.createVideoTrack("video0", CreateSource(_capturer, false));
                if( _localRender != null )
                    _videoTrack.addSink(_localRender);
            }
            leg._peer.addTrack(_videoTrack, Collections.singletonList("stream0"));
            SetCapture(_capturer, true);
        }else if( bMain )
        {
            SetCapture(_capturer, false);
        }
        return leg;
    }

    private VideoSource CreateSource(VideoCapturer capturer, boolean bScreen)
    {
        VideoSource source = _factory.createVideoSource(bScreen);
        capturer.initialize(SurfaceTextureHelper.create("capture", _eglBase.getEglBaseContext()), _context, source.getCapturerObserver());
        return source;
    }

    /**
     * Starting uses the configured size and rate; for example, VD_640x480 with FRAME_RATE_FPS_15
     * requests 640x480 at 15 fps. An interrupted stop is only logged.
     */
    private void SetCapture(VideoCapturer capturer, boolean bStart)
    {
        if( capturer == null )
            return;
        if( bStart )
        {
            capturer.startCapture(_videoCfg.resolution.getWidth(), _videoCfg.resolution.getHeight(), _videoCfg.frameRate.fps);
            return;
        }
        try
        {
            capturer.stopCapture();
        } catch (InterruptedException e)
        {
            SipCoreUtils.log(4, "webrtc", "stopCapture interrupted\n");
        }
    }

    /**
     * The old renderer is unhooked from the track and its parent view and released before a
     * replacement is made, so each side holds at most one renderer; a null view leaves that side
     * with none.
     */
    private SurfaceViewRenderer PlaceRender(SurfaceViewRenderer old, ViewGroup view, VideoTrack track)
    {
        if( old != null )
        {
            if( track != null )
                track.removeSink(old);
            if( old.getParent() != null )
                ((ViewGroup) old.getParent()).removeView(old);
            old.release();
        }
        if( view == null )
            return null;
        SurfaceViewRenderer render = new SurfaceViewRenderer(view.getContext());
        render.init(_eglBase.getEglBaseContext(), null);
        render.setScalingType(_videoCfg.videoMode.scaling);
        view.addView(render);
        if( track != null )
            track.addSink(render);
        return render;
    }

    /**
     * _bOffering marks a local offer waiting for its answer; _bAnswering marks a remote offer
     * waiting for the local answer to be created.
     */
    private class Leg implements PeerConnection.Observer, SdpObserver {
        PeerConnection _peer;
        RtpSender _audioSender;
        VideoCapturer _screenCapturer;
        boolean _bVideo;
        boolean _bOffering;
        boolean _bAnswering;

        void Offer()
        {
            _bOffering = true;
            _peer.createOffer(this, new MediaConstraints());
        }

        /**
         * Reporting waits for COMPLETE so that the SDP text includes the gathered candidates; the
         * type of the local description tells an offer from an answer.
         */
        public void onIceGatheringChange(PeerConnection.IceGatheringState state)
        {
            if( state != PeerConnection.IceGatheringState.COMPLETE )
                return;
            final SessionDescription sdp = _peer.getLocalDescription();
            if( sdp.type == SessionDescription.Type.OFFER )
                Report(() -> _rtpEvent.OnBeginSession(sdp.description));
            else
                Report(() -> _rtpEvent.OnAnswerRTPSession(sdp.description));
        }

        public void onCreateSuccess(SessionDescription sdp)
        {
            _peer.setLocalDescription(this, sdp);
        }

        /**
         * Fires after both remote and local descriptions are set. For the main leg it adopts any
         * receiver video track other than the current one, and clearing the flag before
         * createAnswer ensures the answer is made once.
         */
        public void onSetSuccess()
        {
            if( this == _main )
            {
                for( RtpReceiver receiver : _peer.getReceivers() )
                {
                    if( receiver.track() instanceof VideoTrack && receiver.track() != _remoteVideoTrack )
                    {
                        _remoteVideoTrack = (VideoTrack) receiver.track();
                        if( _remoteRender != null )
                            _remoteVideoTrack.addSink(_remoteRender);
                    }
                }
            }
            if( _bAnswering )
            {
                _bAnswering = false;
                _peer.createAnswer(this, new MediaConstraints());
            }
        }

        public void onCreateFailure(String error)
        {
            onSetFailure(error);
        }

        public void onSetFailure(String error)
        {
            SipCoreUtils.log(4, "webrtc", String.format("sdp failure(%s)\n", error));
            Report(() -> _rtpEvent.OnDebugMessage(error));
        }
    }
}
