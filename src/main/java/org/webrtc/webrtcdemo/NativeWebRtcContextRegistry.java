/*
 * Loads the native library when the class is first used and sends a context to either the video or
 * the audio-only native registration. DoUnRegister uses the flag saved by DoRegister to pick the
 * matching unregister, so DoRegister must come first.
 */
package org.webrtc.webrtcdemo;

import android.content.Context;
import android.util.Log;

public class NativeWebRtcContextRegistry {
  static {

      System.loadLibrary("webrtcdemo-jni");
      Log.e("WebRtcContextRegistry", "load webrtcdemo-jni");
  }
  private boolean mVideo = false;
  public void DoRegister(Context context,boolean video) {
	  mVideo = video;
	  if(video)
		  register(context);
	  else
		  aregister(context);
  }
  public void DoUnRegister() {
	  if(mVideo)
		  unRegister();
	  else
		  unaRegister();
  }
  
  public native void register(Context context);
  public native void aregister(Context context);
  public native void unRegister();
  public native void unaRegister();
}
