// Stand-in for org.webrtc.RTCStatsCollectorCallback, the receiver of a stats report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
