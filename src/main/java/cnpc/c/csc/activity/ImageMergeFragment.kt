/*
 * Merges a signature image onto a form image and lets the user save or discard the result. The
 * hosting MainActivity passes both images as Base64 strings to showImage. That method draws the
 * form at full size with the scaled signature on top, shows the result and keeps it for saving.
 * Save hides the fragment and passes the result to MainActivity as Base64 JPEG text. Back hides it
 * and hands over to the activity's back handling; both buttons assume a MainActivity host.
 */
package cnpc.c.csc.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import cnpc.c.csc.R
import java.io.ByteArrayOutputStream

class ImageMergeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_image_merge, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.back).setOnClickListener {
            // commitNow hides the fragment synchronously, before the activity's back handling
            // runs.
            parentFragmentManager.beginTransaction().hide(this).commitNow()
            (requireActivity() as MainActivity).onBackPressed()
        }
        view.findViewById<View>(R.id.save).setOnClickListener {
            parentFragmentManager.beginTransaction().hide(this).commitNow()
            // Until showImage has stored a bitmap, pressing save only hides the fragment.
            bitmap?.let {
                val bytes = ByteArrayOutputStream().use { stream ->
                    it.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    stream.toByteArray()
                }
                // NO_WRAP gives one line with no line breaks, the same flag base64ToBitmap uses to
                // decode.
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                (requireActivity() as MainActivity).saveSign(base64)
            }
        }
    }

    private var bitmap: Bitmap? = null

    fun showImage(formImage: String, signImage: String) {
        // Save stays disabled until the merged bitmap is stored and shown.
        view?.findViewById<View>(R.id.save)?.isEnabled = false
        val imageBitmap = formImage.base64ToBitmap()
        val signBitmap = signImage.base64ToBitmap()
        val width = imageBitmap.width
        val height = imageBitmap.height
        // The output has the form's exact size, so anything drawn beyond its edges is clipped.
        val outputBitmap = Bitmap.createBitmap(imageBitmap.width, imageBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(outputBitmap)
        canvas.drawBitmap(imageBitmap, Matrix(), Paint())
        // 签名绘制在表单下方居右，宽度为表单的1/5并保持比例
        val dst = Rect(width / 2, height * 9 / 10, width / 2 + width / 5, height * 9 / 10 + width / 5 * signBitmap.height / signBitmap.width)
        canvas.drawBitmap(signBitmap, Rect(0, 0, signBitmap.width, signBitmap.height), dst, Paint())
        bitmap = outputBitmap
        (view?.findViewById<View>(R.id.image) as ImageView).setImageBitmap(outputBitmap)
        view?.findViewById<View>(R.id.save)?.isEnabled = true
    }

}

/**
 * Decodes NO_WRAP Base64 text into bytes, then decodes those bytes with BitmapFactory's default
 * options.
 */
fun String.base64ToBitmap(): Bitmap {
    return this.let {
        val bytes = Base64.decode(it, Base64.NO_WRAP)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
