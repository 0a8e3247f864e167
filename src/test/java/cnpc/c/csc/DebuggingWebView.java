package cnpc.c.csc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The platform WebView, remembering whether the app let a debugger inspect its pages. */
@Implements(android.webkit.WebView.class)
public class DebuggingWebView extends ShadowWebView {
    static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }
}
