// Stand-in for org.webrtc.RTCStats: one stats object (type, id, members) of a report.
package org.webrtc;

import java.util.Map;

/**
 * Unlike org.webrtc.RTCStats, this stub has no getTimestampUs or getId getter.
 */
public class RTCStats {
    private final long timestampUs;
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getType() { return type; }

    public Map<String, Object> getMembers() { return members; }

    @Override
    public String toString() { return "{ timestampUs: " + timestampUs + ", type: " + type + ", id: " + id + ", " + members + " }"; }
}
