/*
 * Launches the app the way the launcher would, on Robolectric's Android, and reports what each
 * screen shows. `start` resolves the launcher activity from the manifest, builds it through
 * `setup`, and drains the main looper. If a dialog is then showing, it taps its confirm view and
 * reports again. If the system property `call` is set, `placeCall` passes that text to the page
 * bridge and follows the call activity it starts. `show` prints the visible texts and page URLs of
 * the activity and any showing dialog, then draws both into a PNG under `target`.
 */
package cnpc.c.csc

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cnpc.c.csc.activity.MainActivity
import androidx.test.core.app.ApplicationProvider
import com.tencent.smtt.sdk.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the app as the launcher would, on Robolectric's Android, and prints and draws what its window shows. */
@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<App>()
        // `!!` stops the test at once if the manifest declares no launcher activity for the
        // package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val name = launch.component!!.className
        println("app ${app.javaClass.name} started; launcher activity $name")
        // The class comes from the manifest's launch intent, so it is loaded by name, and the cast
        // is unchecked (hence the suppression on the class).
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, Intent(launch)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show(activity, "start-first")
        // A dialog that was created but is no longer showing is ignored, so confirm is only tapped
        // on a dialog that is actually up.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("-- tapping 同意 (confirm) on the privacy dialog")
            it.findViewById<View>(R.id.tv_confirm).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            show(activity, "start")
        }
        // The property's text goes to the bridge as it is, so it must be the JSON call parameters.
        // The cast requires the launcher activity to be `MainActivity`.
        System.getProperty("call")?.takeIf { it.isNotEmpty() }?.let { placeCall(activity as MainActivity, it) }
    }

    /** Does what the page does for a call: invokeNativeForCall, then follows the call page until it is connected. */
    private fun placeCall(main: MainActivity, param: String) {
        println("-- page calls NativeCallCtrl.invokeNativeForCall('$param')")
        main.webJsManager.invokeNativeForCall(param)
        val intent = shadowOf(main.application).nextStartedActivity ?: return println("no call page opened")
        val page = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        val state = page.findViewById<TextView>(R.id.text_call_state)
        var last = ""
        // Each pass advances the looper clock by 50 ms and also sleeps 50 ms of real time for work
        // on other threads. So 300 passes allow about 15 s of each, and the loop stops early once
        // the state reads 通话中 or the page finishes.
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(50)
            if (state.text.toString() != last) { last = state.text.toString(); println("call state: $last") }
            if (last == "通话中" || page.isFinishing) break
        }
        show(page, "call")
        if (!page.isFinishing) {
            println("-- tapping 挂断 (hang up)")
            page.findViewById<View>(R.id.bt_hand_off).performClick()
            // 40 passes of 50 ms give the hang-up about 2 s of looper and real time before the
            // last state is printed.
            for (i in 0 until 40) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(50) }
            println("call state: ${state.text}")
        }
    }

    private fun show(activity: Activity, png: String) {
        val windows = listOfNotNull(activity.window.decorView,
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        println("== window: ${activity.javaClass.simpleName}" + if (windows.size > 1) " + dialog" else "")
        windows.forEach { print(it) }
        val root = activity.window.decorView
        // The bitmap takes the activity window's size. `coerceAtLeast(1)` keeps `createBitmap`
        // from receiving a zero size when the window has not been laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEach { w ->
            val at = IntArray(2).also { w.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); w.draw(canvas); canvas.restore()
        }
        val file = File("target/$png.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: ${file.absolutePath}")
    }

    private fun print(view: View) {
        // An invisible view hides its whole subtree, so nothing under it is printed.
        if (!view.isShown) return
        if (view is WebView) println("web page: ${view.url}")
        if (view is TextView && view.text.isNotEmpty()) println("text: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
