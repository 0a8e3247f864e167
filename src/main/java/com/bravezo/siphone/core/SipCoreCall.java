/*
 * Mutable per-call record with public fields and no methods. It bundles a call's state, media
 * details, statistics, number, codes and end cause, and it is the type onCallStateChanged
 * receives. Fields default to Idle, none, empty or -1, and endCause starts as ConnectCall.
 */
package com.bravezo.siphone.core;

public class SipCoreCall {
    public SipCoreEvent.MediaState mediaState = SipCoreEvent.MediaState.mediaNone;
    public SipCoreEvent.MediaType mediaType = SipCoreEvent.MediaType.NoneVoice;
    public SipCoreEvent.VedioInfo mediaVedioInfo = new SipCoreEvent.VedioInfo();
    public SipCoreEvent.CallStatictics callStatics = new SipCoreEvent.CallStatictics();
    public SipCoreEvent.CallState callState = SipCoreEvent.CallState.Idle;
    public String sNum = "";
    public String sCurID = "";
    public int nCode = -1;
    public String sDescription = "";
    public SipCoreEvent.RegistrationState regState = SipCoreEvent.RegistrationState.RegistrationNone;
    public int regCode = -1;
    public SipCoreEvent.CallEndCause endCause = SipCoreEvent.CallEndCause.ConnectCall;
}
