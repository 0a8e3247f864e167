/*
 * Declares mutable holders for per-call audio and video statistics, and two callback interfaces.
 * The first reports session begin, answer and end, local and remote stream setup, debug text and a
 * pair of stat snapshots. The second hands offer and answer SDP text, with a type and a session
 * id, to its implementer.
 */
package com.bravezo.webrtc;

public class WebRTCClient {	

	/**
	 * Video adds sent and received frame width and height to the audio counters.
	 */
	public static class VideoStatInfo {		
		public int  bytesSent;
		public int  headerBytesSent;
		public int  bytesReceived;
		public int  headerBytesReceived;
		public int  jitter;
		public int  rtt;
		public int  packetsLost;
		public String timestamp;
		public int  quality;
		public int  frameHeightSent;
		public int  frameHeightReceived;
		public int  frameWidthSent;
		public int  frameWidthReceived;		
		
	}
	
	public static class AudioStatInfo {		
		public int  bytesSent;//统计流量
		public int  headerBytesSent;//统计流量		
		public int  bytesReceived;//统计流量
		public int  headerBytesReceived;//统计流量
		public int  jitter;//抖动
		public int  rtt;//往返时延
		public int  packetsLost;//丢包数
		public String timestamp;
		public int quality;
	}
	
    public static interface IWebRTCRTPEvent {
    	 void OnBeginSession(String session);
    	 void OnAnswerRTPSession(String session);
    	 void OnEndSession(String session);
    	 void OnDebugMessage(String debugMessage);
    	 void OnSetLocalStream();
    	 void OnSetRemoteStream();
    	 /**
    	  * Both snapshots are passed together in one call.
    	  */
    	 void OnCallStatics(AudioStatInfo audioInfo,VideoStatInfo videoInfo);
    }
    
    public static interface IWsDataEvent {
    	 void OnSendOfferSdp(int type,String sdp,String sessionId);
    	 void OnSendAnswerSdp(int type, String sdp, String sessionId);
    }
}
