/*
 * Callback interface of the SIP core, together with the value types its callbacks carry.
 * RegistrationState, CallState, MediaState and CallEndCause are hand-built enum-like classes. As
 * each constant is built it adds itself to a static Vector, and fromInt scans that Vector to map
 * an int back to the shared constant, throwing RuntimeException for unknown values. The remaining
 * types are plain enums and two mutable statistics holders that onMediaStatics and
 * onCallStatistics take.
 */
package com.bravezo.siphone.core;

import java.util.Vector;

public interface SipCoreEvent {
    /**
     * Nested in an interface, so it is implicitly public and static.
     */
    class RegistrationState{
        /**
         * values must be declared before the constants. Static fields initialize in text order,
         * and otherwise each constructor would call addElement on null. The other enum-like
         * classes below keep the same order.
         */
        private static Vector<RegistrationState> values = new Vector<RegistrationState>();
        public static RegistrationState RegistrationNone = new RegistrationState(0, "RegistrationNone");
        public static RegistrationState RegistrationProgress = new RegistrationState(1, "RegistrationProgress");//注册中
        public static RegistrationState RegistrationOk = new RegistrationState(2, "RegistrationOk");//登录成功
        public static RegistrationState RegistrationCleared = new RegistrationState(3, "RegistrationCleared");//登出成功
        public static RegistrationState RegistrationFailed = new RegistrationState(4, "RegistrationFailed");//登录失败

        /**
         * Linear scan in declaration order: fromInt(2) returns RegistrationOk and fromInt(5)
         * throws RuntimeException. This class has no value() accessor, so its int is used only for
         * this lookup.
         */
        public static RegistrationState fromInt(int anInt) {
            for(int i=0;i<values.size();i++) {
                RegistrationState state = values.elementAt(i);
                if(state.mValue == anInt) return  state;
            }
            throw new RuntimeException("state not found ["+anInt+"]");
        }

        @Override
        public String toString() {
            return mStringValue;
        }

        /**
         * The private constructor makes the declared constants the only instances, so ==
         * comparison between them is valid.
         */
        private RegistrationState(int value,String stringValue) {
            mValue = value; values.addElement(this); mStringValue=stringValue;
        }
        private final int mValue;
        private final String mStringValue;
    }

    class CallState{
        private static Vector<CallState> values = new Vector<CallState>();
        public static final CallState Idle = new CallState(0, "Idle");
        public static final CallState IncomingReceived = new CallState(1, "IncomingReceived");//接到电话
        public static final CallState OutgoingInit = new CallState(2, "OutgoingInit");//呼出初始化
        public static final CallState OutgoingProgress = new CallState(3, "OutgoingProgress");//呼出处理中
        public static final CallState OutgoingRinging = new CallState(4, "OutgoingRinging");//对方振铃
        public static final CallState OutgoingEarlyMedia = new CallState(5, "OutgoingEarlyMedia");
        public static final CallState Connected = new CallState(6, "Connected");//接通状态
        /**
         * The numbering skips 7, so fromInt(7) throws, and Pausing is 8.
         */
        public static final CallState Pausing = new CallState(8, "Pausing");//暂停
        public static final CallState Paused = new CallState(9, "Paused");//已经暂停
        public static final CallState Resuming = new CallState(10, "Resuming");//恢复
        public static final CallState Refered = new CallState(11, "Refered");//转接
        public static final CallState Error = new CallState(12, "Error");//错误状态
        public static final CallState CallEnd = new CallState(13, "CallEnd");//通话结束状态
        public static final CallState PausedByRemote = new CallState(14, "PausedByRemote");//通话被暂停状态
        /**
         * From here on toString drops the Call prefix: CallUpdatedByRemote prints
         * "UpdatedByRemote" and CallReleased prints "Released".
         */
        public static final CallState CallUpdatedByRemote = new CallState(15, "UpdatedByRemote");//刷新
        public static final CallState CallIncomingEarlyMedia = new CallState(16, "IncomingEarlyMedia");//接到电话
        public static final CallState CallUpdating = new CallState(17, "Updating");//刷新
        public static final CallState CallReleased = new CallState(18, "Released");//呼叫被释放
        public static final CallState Message = new CallState(19, "Message");//传递消息


        /**
         * Example: 6 gives Connected, while 7 and any value above 19 throw.
         */
        public static CallState fromInt(int anInt) {
            for(int i=0;i<values.size();i++) {
                CallState state = values.elementAt(i);
                if(state.mValue == anInt) return  state;
            }
            throw new RuntimeException("state not found ["+anInt+"]");
        }

        @Override
        public String toString() {
            return mStringValue;
        }

        /**
         * Inverse of fromInt: CallState.fromInt(s.value()) returns s itself.
         */
        public final int value() { return mValue; }

        private CallState(int value,String stringValue) {
            mValue = value; values.addElement(this); mStringValue=stringValue;
        }
        private final int mValue;
        private final String mStringValue;
    }

    /**
     * Numbered 0 to 4 with no gaps.
     */
    class MediaState{
        private static Vector<MediaState> values = new Vector<MediaState>();
        public static final MediaState mediaNone = new MediaState(0, "mediaNone");
        public static final MediaState mediaAudio = new MediaState(1, "mediaAudio");//音频
        public static final MediaState mediaVedio = new MediaState(2, "mediaVedio");//视频
        public static final MediaState mediaAudioVedio = new MediaState(3, "mediaAudioVedio");//音频+视频
        public static final MediaState mediaAgora = new MediaState(4, "mediaAgora");//声网

        public final int value() { return mValue; }
        private MediaState(int value,String stringValue) {
            mValue = value; values.addElement(this); mStringValue=stringValue;
        }
        /**
         * Example: fromInt(3) gives mediaAudioVedio and fromInt(5) throws.
         */
        public static MediaState fromInt(int anInt) {
            for(int i=0;i<values.size();i++) {
                MediaState state = values.elementAt(i);
                if(state.mValue == anInt) return  state;
            }
            throw new RuntimeException("state not found ["+anInt+"]");
        }
        @Override
        public String toString() {
            return mStringValue;
        }
        private final int mValue;
        private final String mStringValue;
    }

    /**
     * Plain enum without its own numbers. Ordinals follow declaration order, so reordering changes
     * any mapping that relies on them.
     */
    enum MediaType{
        NoneVoice,
        AgoraVoice,
        RTPVoice,
        WebrtcVoice,
        XYlinkVoice
    }

    /**
     * SipCoreCall starts endCause at ConnectCall, which is 2 here.
     */
    class CallEndCause{
        private static Vector<CallEndCause> values = new Vector<CallEndCause>();
        public static CallEndCause NoAnswerCall = new CallEndCause(0, "NoAnswerCall");
        public static CallEndCause RejectCall = new CallEndCause(1, "RejectCall");
        public static CallEndCause ConnectCall = new CallEndCause(2, "ConnectCall");
        public static CallEndCause OtherFailureCall = new CallEndCause(3, "OtherFailureCall");

        /**
         * Example: fromInt(0) gives NoAnswerCall, and any value above 3 throws.
         */
        public static CallEndCause fromInt(int anInt) {
            for(int i=0;i<values.size();i++) {
                CallEndCause state = values.elementAt(i);
                if(state.mValue == anInt) return  state;
            }
            throw new RuntimeException("state not found ["+anInt+"]");
        }

        @Override
        public String toString() {
            return mStringValue;
        }


        private CallEndCause(int value,String stringValue) {
            mValue = value; values.addElement(this); mStringValue=stringValue;
        }
        private final int mValue;
        private final String mStringValue;
    }

    //debug log
    void onDebugEvent(String strTag,String strMessage,String strExpVersion); //debug log

    //loginState
    void onRegistrationStateChanged(RegistrationState state,
                                    String message); //登录回调

    //电话状态回调
    void onCallStateChanged(SipCoreCall call, CallState cstate,
                            String message);

    /**
     * The state arrives as one of the shared MediaState constants, so implementations can compare
     * it with ==.
     */
    void onMediaStateChanged(MediaState state, String err);//媒体状态回调

    //显示视频传输相关信息
    void onMediaStatics(SipCoreEvent.VedioInfo info);//媒体fps回调


    //显示音频传输相关信息
    void onCallStatistics(SipCoreEvent.CallStatictics info); //媒体统计回调


    void onScreenRecord(String strMsg); //屏幕录制

    void onInfo(String strInfo,String strBody);//info 消息

    void onMediaConsultation(String strMsg,String strBody); //媒体消息

    /**
     * Mutable video statistics holder taken by onMediaStatics; its public fields are written
     * directly.
     */
    class VedioInfo {
        public int inFps = 0;
        public int outFps = 0;

        public int inKbps = 0;
        public int outKbps = 0;

        public int inWidth = -1;
        public int inHeight = -1;

        public int packetLoss = 0;

        /**
         * Resets width and height to -1 and every other field to 0, the same values the field
         * initializers give.
         */
        public void reset(){
            inFps = 0;
            outFps = 0;

            inKbps = 0;
            outKbps = 0;

            inWidth=-1;
            inHeight=-1;

            packetLoss = 0;
        }
    }

    /**
     * Audio statistics holder taken by onCallStatistics. Unlike VedioInfo it has no reset, so
     * reuse means overwriting each field. rttMs and the byte counts are long, while the packet
     * counts are int.
     */
    class CallStatictics {
        public int fractionLost = 0;
        public int cumulativeLost = 0;
        public int extendedMax = 0;
        public int jitterSamples = 0;
        public long rttMs = 0;
        public long bytesSent = 0;
        public int packetsSent = 0;
        public long bytesReceived = 0;
        public int packetsReceived = 0;
    }

    /**
     * Carries a numeric code with a text; this interface assigns no meaning to the codes.
     */
    void onMessage(int nCode, String strMsg); //消息

    //解析方式
    enum VideoMode{
        Webrtc_Fit,
        Webrtc_Full,
        Webrtc_Balanced
    }

    //websocket传输方式
    enum TransferMode{
        TransferMode_Udp,//UDP方式
        TransferMode_WebSocket //websocket方式
    }

    //定时器类型
    enum TimerType{
        TimerType_so,//so定时器类型
        TimerType_tasktime,//taskTimer定时器方式
        TimerType_outside,//外部定时器
        TimerType_handle //handle定时器
    }
}
