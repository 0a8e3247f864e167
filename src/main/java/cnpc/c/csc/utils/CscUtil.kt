package cnpc.c.csc.utils

import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils

object CscUtil {
    //设计一个方法,返回包含可点击SpanableString对象、并设置颜色
    fun getClickableSpan(
        colorRes: Int,
        strContent: String,
        mapLink: Map<String, String>?
    ): SpannableString {
        // Empty text or no links returns the text unstyled.
        if (TextUtils.isEmpty(strContent) || mapLink == null || mapLink.isEmpty()) {
            return SpannableString(strContent)
        }
        val string = SpannableString(strContent)
        try {
            for ((key, value) in mapLink) {
                // Only the first occurrence of each key gets a span, a key missing from the text
                // gets none, and the key without its 《》 marks becomes the page title.
                val start = strContent.indexOf(key)
                if (start < 0) continue
                string.setSpan(
                    ClickTextSpan(
                        value, colorRes, key.replace("《", "").replace("》", "")
                    ), start, start + key.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return string
    }
}
