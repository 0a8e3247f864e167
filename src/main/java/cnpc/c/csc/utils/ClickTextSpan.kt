/*
 * A clickable span that draws its text in the given color resource, without underline or shadow,
 * and opens its URL with its title through HttpUrlSkipUtil when tapped.
 */
package cnpc.c.csc.utils

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.blankj.utilcode.util.ColorUtils

class ClickTextSpan(private val url: String, val res: Int, val title: String = "") :
    ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = ColorUtils.getColor(res)
        ds.isUnderlineText = false
        ds.clearShadowLayer()
    }

    override fun onClick(widget: View) {
        HttpUrlSkipUtil.handlerUrlSkip(url, title, widget.context)
    }
}
