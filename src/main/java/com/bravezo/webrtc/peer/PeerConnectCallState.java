/*
 * Turns a WebRTC RTCStatsReport into the audio and video stat holders declared in WebRTCClient.
 * SetRtcpStaticsInfo empties the per-kind slots and files each report entry into them by its type
 * and kind. It then calls GetCallStats, which copies the wanted members into the public
 * _audioStaticInfo and _videoStaticInfo. Times become milliseconds, with round-trip time halved,
 * and each new RTT also goes into a per-kind rolling window whose average maps to a 1–5 quality
 * score. The stat objects and RTT windows live as long as this object, so values and history carry
 * over between reports.
 */
package com.bravezo.webrtc.peer;

import android.util.Log;

import com.bravezo.webrtc.WebRTCClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public class PeerConnectCallState {
    /**
     * Holds, for one media kind, the entry of each stats type picked from the latest report; a
     * slot stays null when that report had no matching entry.
     */
    public class CallRtcpStaticsInfo{
        RTCStats candidate_pair;
        RTCStats inbound_rtp;
        RTCStats outbound_rtp;
        RTCStats remote_inbound_rtp;

        public void clear(){
            candidate_pair = null;
            inbound_rtp = null;
            outbound_rtp = null;
            remote_inbound_rtp = null;
        }
    }
    /**
     * Cleared at the start of every SetRtcpStaticsInfo so entries from an earlier report are never
     * read again.
     */
    private CallRtcpStaticsInfo _audioStatic = new CallRtcpStaticsInfo();
    private CallRtcpStaticsInfo _videoStatic = new CallRtcpStaticsInfo();


    /**
     * Reused across reports and overwritten field by field, so a field whose source entry is
     * missing from the latest report keeps its previous value.
     */
    public WebRTCClient.VideoStatInfo _videoStaticInfo = new WebRTCClient.VideoStatInfo();
    public WebRTCClient.AudioStatInfo _audioStaticInfo = new WebRTCClient.AudioStatInfo();

    /**
     * Rolling windows of at most 10 RTT samples each, kept for the whole lifetime of this object.
     */
    private List<Integer> _videoRttArray = new ArrayList<Integer>();
    private List<Integer> _audioRttArray = new ArrayList<Integer>();

    /**
     * A missing key yields an empty string, which then fails the equals("video") and
     * equals("true") checks in SetRtcpStaticsInfo.
     */
    String GetKeyValue(RTCStats rtcStats,String key){
       return  GetKeyValue(rtcStats,key,"");
    }

    /**
     * rtcStats must be non-null; a present member is returned through toString, and an absent one
     * returns defValue.
     */
    String GetKeyValue(RTCStats rtcStats,String key ,String defValue){
        Object value= rtcStats.getMembers().get(key);
        if(value == null){
            return defValue;
        }
        return value.toString();
    }

    /**
     * Each entry is logged at error level before sorting; when several entries share a type and
     * kind, the one iterated last wins its slot.
     */
    public void SetRtcpStaticsInfo(RTCStatsReport rtcStatsReport){
        _audioStatic.clear();
        _videoStatic.clear();

        Iterator<RTCStats> iterator = rtcStatsReport.getStatsMap().values().iterator();
        while (iterator.hasNext()){
            RTCStats innerElement = iterator.next();
            Log.e("PeerConnectStateItem",innerElement.toString());
            if (innerElement.getType().equals("inbound-rtp")) {
                // Any kind other than "video", including a missing kind, is filed as audio.
                if (GetKeyValue(innerElement, "kind").equals("video")) {
                    _videoStatic.inbound_rtp = innerElement;
                } else {
                    _audioStatic.inbound_rtp = innerElement;
                }
            } else if (innerElement.getType().equals("outbound-rtp")) {
                if (GetKeyValue(innerElement, "kind").equals("video")) {
                    _videoStatic.outbound_rtp = innerElement;
                } else {
                    _audioStatic.outbound_rtp = innerElement;
                }
            } else if (innerElement.getType().equals("remote-inbound-rtp")) {
                if (GetKeyValue(innerElement, "kind").equals("video")) {
                    _videoStatic.remote_inbound_rtp = innerElement;
                } else {
                    _audioStatic.remote_inbound_rtp = innerElement;
                }
            }else if (innerElement.getType().equals("candidate-pair")) {

                // A pair is kept only when nominated is "true" and transportId contains "video" or
                // "audio"; the two checks are independent, so an id containing both words fills
                // both slots.
                String nominated =  GetKeyValue(innerElement,"nominated");
                String transportId = GetKeyValue(innerElement,"transportId");;

                if (transportId.indexOf("video") >= 0&&nominated.equals("true")) {
                    _videoStatic.candidate_pair = innerElement;
                }

                if (transportId.indexOf("audio") >= 0&&nominated.equals("true")) {
                    _audioStatic.candidate_pair = innerElement;
                }
            }
        }

        // Runs only after the whole report is sorted, because the RTT step needs to know whether
        // remote_inbound_rtp or candidate_pair was found.
        GetCallStats();
    }

    /**
     * Every read defaults to "0", so a missing member sets its field to 0.
     */
    void GetCallStats(){

        if (_audioStatic.outbound_rtp != null) {

            // A counter beyond int range fails Integer.parseInt and is stored as 0.
            _audioStaticInfo.bytesSent = StringToInt(GetKeyValue(_audioStatic.outbound_rtp,"bytesSent","0"));
            _audioStaticInfo.headerBytesSent = StringToInt(GetKeyValue(_audioStatic.outbound_rtp,"headerBytesSent","0"));

            if (_audioStatic.remote_inbound_rtp != null) {
                // roundTripTime in seconds becomes half the round trip in ms, e.g. 0.12 →
                // 0.12*1000/2 = 60; quality is updated only when an RTT source exists.
                _audioStaticInfo.rtt = (int)(StringToDb(GetKeyValue(_audioStatic.remote_inbound_rtp,"roundTripTime","0")) * 1000/ 2);
                _audioStaticInfo.quality = getWorkQuality(_audioStaticInfo.rtt, true);
            } else if (_audioStatic.candidate_pair != null) {
                // Falls back to the nominated candidate pair's currentRoundTripTime, scaled the
                // same way.
                _audioStaticInfo.rtt = (int)(StringToDb(GetKeyValue(_audioStatic.candidate_pair,"currentRoundTripTime","0")) * 1000/ 2);
                _audioStaticInfo.quality = getWorkQuality(_audioStaticInfo.rtt, true);
            }
        }

        if (_audioStatic.inbound_rtp != null) {
            // Jitter in seconds becomes ms without halving, e.g. 0.004 → 4.
            _audioStaticInfo.jitter = (int)(StringToDb(GetKeyValue(_audioStatic.inbound_rtp, "jitter", "0"))* 1000);
            _audioStaticInfo.packetsLost = StringToInt(GetKeyValue(_audioStatic.inbound_rtp, "packetsLost", "0"));
            _audioStaticInfo.bytesReceived = StringToInt(GetKeyValue(_audioStatic.inbound_rtp, "bytesReceived", "0"));
            _audioStaticInfo.headerBytesReceived = StringToInt(GetKeyValue(_audioStatic.inbound_rtp, "headerBytesReceived", "0"));
        }

        if (_videoStatic.outbound_rtp != null) {
            _videoStaticInfo.bytesSent = StringToInt(GetKeyValue(_videoStatic.outbound_rtp, "bytesSent", "0"));
            _videoStaticInfo.headerBytesSent = StringToInt(GetKeyValue(_videoStatic.outbound_rtp, "headerBytesSent", "0"));
            // Frame sizes are only read from outbound_rtp, so they stay unchanged when no outbound
            // video entry is found.
            _videoStaticInfo.frameHeightSent = StringToInt(GetKeyValue(_videoStatic.outbound_rtp, "frameHeight", "0"));
            _videoStaticInfo.frameWidthSent = StringToInt(GetKeyValue(_videoStatic.outbound_rtp, "frameWidth", "0"));

            if (_videoStatic.remote_inbound_rtp != null) {
                // Video RTT feeds the video window, kept apart from the audio one.
                _videoStaticInfo.rtt =(int)(StringToDb(GetKeyValue(_videoStatic.remote_inbound_rtp, "roundTripTime", "0")) * 1000 / 2);
                _videoStaticInfo.quality = getWorkQuality(_videoStaticInfo.rtt, false);
            } else if (_videoStatic.candidate_pair != null) {
                _videoStaticInfo.rtt =(int)(StringToDb(GetKeyValue(_videoStatic.candidate_pair, "currentRoundTripTime", "0")) * 1000 / 2);
                _videoStaticInfo.quality = getWorkQuality(_videoStaticInfo.rtt, false);
            }
        }

        // Received frame size comes from the inbound entry and is independent of the sent size.
        if (_videoStatic.inbound_rtp != null) {
            _videoStaticInfo.jitter = (int)(StringToDb(GetKeyValue(_videoStatic.inbound_rtp, "jitter", "0"))* 1000);
            _videoStaticInfo.packetsLost = StringToInt(GetKeyValue(_videoStatic.inbound_rtp, "packetsLost", "0"));
            _videoStaticInfo.bytesReceived = StringToInt(GetKeyValue(_videoStatic.inbound_rtp, "bytesReceived", "0"));
            _videoStaticInfo.headerBytesReceived = StringToInt(GetKeyValue(_videoStatic.inbound_rtp, "headerBytesReceived", "0"));
            _videoStaticInfo.frameHeightReceived = StringToInt(GetKeyValue(_videoStatic.inbound_rtp, "frameHeight", "0"));
            _videoStaticInfo.frameWidthReceived = StringToInt(GetKeyValue(_videoStatic.inbound_rtp, "frameWidth", "0"));
        }
    }
    /**
     * Same field mapping as GetCallStats, but each member is read directly with no default, so
     * every listed member must be present in its entry.
     */
    void GetCallStats2(){

        if (_audioStatic.outbound_rtp != null) {
            _audioStaticInfo.bytesSent = StringToInt(_audioStatic.outbound_rtp.getMembers().get("bytesSent").toString());
            _audioStaticInfo.headerBytesSent = StringToInt(_audioStatic.outbound_rtp.getMembers().get("headerBytesSent").toString());
            if (_audioStatic.remote_inbound_rtp != null) {
                _audioStaticInfo.rtt =(int)(StringToDb(_audioStatic.remote_inbound_rtp.getMembers().get("roundTripTime").toString()) * 1000 / 2);
                _audioStaticInfo.quality = getWorkQuality(_audioStaticInfo.rtt, true);
            } else if (_audioStatic.candidate_pair != null) {
                _audioStaticInfo.rtt =(int)(StringToDb(_audioStatic.candidate_pair.getMembers().get("currentRoundTripTime").toString()) * 1000 / 2);
                _audioStaticInfo.quality = getWorkQuality(_audioStaticInfo.rtt, true);
            }
        }

        if (_audioStatic.inbound_rtp != null) {
            _audioStaticInfo.jitter = (int)(StringToDb(_audioStatic.inbound_rtp.getMembers().get("jitter").toString())* 1000);
            _audioStaticInfo.packetsLost = StringToInt(_audioStatic.inbound_rtp.getMembers().get("packetsLost").toString());
            _audioStaticInfo.bytesReceived = StringToInt(_audioStatic.inbound_rtp.getMembers().get("bytesReceived").toString());
            _audioStaticInfo.headerBytesReceived = StringToInt(_audioStatic.inbound_rtp.getMembers().get("headerBytesReceived").toString());
        }

        if (_videoStatic.outbound_rtp != null) {
            _videoStaticInfo.bytesSent = StringToInt(_videoStatic.outbound_rtp.getMembers().get("bytesSent").toString());
            _videoStaticInfo.headerBytesSent = StringToInt(_videoStatic.outbound_rtp.getMembers().get("headerBytesSent").toString());
            _videoStaticInfo.frameHeightSent = StringToInt(_videoStatic.outbound_rtp.getMembers().get("frameHeight").toString());
            _videoStaticInfo.frameWidthSent = StringToInt(_videoStatic.outbound_rtp.getMembers().get("frameWidth").toString());

            if (_videoStatic.remote_inbound_rtp != null) {
                _videoStaticInfo.rtt =(int)(StringToDb(_videoStatic.remote_inbound_rtp.getMembers().get("roundTripTime").toString()) * 1000 / 2);
                _videoStaticInfo.quality = getWorkQuality(_videoStaticInfo.rtt, false);
            } else if (_videoStatic.candidate_pair != null) {
                _videoStaticInfo.rtt =(int)(StringToDb(_videoStatic.candidate_pair.getMembers().get("currentRoundTripTime").toString()) * 1000 / 2);
                _videoStaticInfo.quality = getWorkQuality(_videoStaticInfo.rtt, false);
            }
        }

        if (_videoStatic.inbound_rtp != null) {
            _videoStaticInfo.jitter = (int)(StringToDb(_videoStatic.inbound_rtp.getMembers().get("jitter").toString())* 1000);
            _videoStaticInfo.packetsLost = StringToInt(_videoStatic.inbound_rtp.getMembers().get("packetsLost").toString());
            _videoStaticInfo.bytesReceived = StringToInt(_videoStatic.inbound_rtp.getMembers().get("bytesReceived").toString());
            _videoStaticInfo.headerBytesReceived = StringToInt(_videoStatic.inbound_rtp.getMembers().get("headerBytesReceived").toString());
            _videoStaticInfo.frameHeightReceived = StringToInt(_videoStatic.inbound_rtp.getMembers().get("frameHeight").toString());
            _videoStaticInfo.frameWidthReceived = StringToInt(_videoStatic.inbound_rtp.getMembers().get("frameWidth").toString());
        }

    }

    /**
     * An empty list gives 0; the sum uses integer division, e.g. [60, 61] → 121/2 = 60.
     */
    int getAverage(List<Integer> array){
        if(array.size()<=0)return 0;
        int tmp = 0;
        for(int i = 0;i < array.size();i ++){
            tmp += array.get(i);
        }
        return tmp /array.size();
    }

    /**
     * Appends the sample, drops the oldest once more than 10 are held, then scores the window
     * average; e.g. nine samples of 100 plus one of 600 average 150 → 5.
     */
    int getWorkQuality(int rtt,boolean isAudio){

        if(isAudio){
            _audioRttArray.add(rtt);
            if (_audioRttArray.size() > 10) {
                _audioRttArray.remove(0);
            }
            return getWorkQualityValue(getAverage(_audioRttArray));
        }

        _videoRttArray.add(rtt);
        if (_videoRttArray.size() > 10) {
            _videoRttArray.remove(0);
        }
        return getWorkQualityValue(getAverage(_videoRttArray));
    }

    /**
     * Any parse failure, including null, empty or decimal text such as "12.5", returns 0.
     */
    int StringToInt(String str){
        try{
            return Integer.parseInt(str);
        }
        catch (Exception e){
            return  0;
        }
    }

    /**
     * Any parse failure, including null or empty text, returns 0.0.
     */
    double StringToDb(String str){
        try{
            return Double.parseDouble(str);
        }
        catch (Exception e){
            return  0.0;
        }
    }
    /**
     * Bands on RTT in ms, higher score is better: ≥500 → 1, 400–499 → 2, 300–399 → 3, 200–299 → 4,
     * below 200 → 5; e.g. 350 → 3.
     */
    int getWorkQualityValue(int rtt){
        int quality = 0;
        if (rtt >= 500) {
            quality = 1;
        } else if (rtt >= 400) {
            quality = 2;
        }
        else if (rtt >= 300) {
            quality = 3;
        }
        else if (rtt >= 200) {
            quality = 4;
        }
        else if (rtt < 200) {
            quality = 5;
        }
        return quality;
    }
}
