/*
 * Groups stateless Android helpers: checking whether a package is installed, deleting a file tree,
 * showing a download progress dialog whose cancel text removes the file and stops the download,
 * and flattening a JSON object into a string map. The methods share no state, so they can be
 * called in any order.
 */
package cnpc.c.csc.utils

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import cnpc.c.csc.R

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

object MyUtil {
    /**
     * Builds a list of every installed package name, logging each, then returns true only on an
     * exact, case-sensitive match.
     */
    fun isAvailable(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        // 获取手机上所有安转信息
        val installedPackages = packageManager.getInstalledPackages(0)
        // 将安装的软件的包名存储起来以便与传入的包名比较
        val installedPackagesString: MutableList<String> = ArrayList()
        // 便利安装的软件的集合,将每一个安装的软件的包名存入List
        for (i in installedPackages.indices) {
            val p = installedPackages[i]
            val packageName1 = p.packageName
            Log.d("MyUtil", "isAvilible: packageName = $packageName1")
            installedPackagesString.add(packageName1)
        }
        return installedPackagesString.contains(packageName)
    }

    /**
     * Depth-first delete in which children always get deleteThisPath true, so false keeps only the
     * top path. For /a holding b.txt and sub/c.txt, false removes c.txt, sub and b.txt but leaves
     * /a. A null or empty path does nothing.
     */
    fun deleteFolderFile(filePath: String?, deleteThisPath: Boolean) {
        if (!TextUtils.isEmpty(filePath)) {
            val file = File(filePath)
            if (file.isDirectory) {// 处理目录
                val files = file.listFiles()
                for (file1 in files) {
                    deleteFolderFile(file1.absolutePath, true)
                }
            }
            if (deleteThisPath) {
                if (!file.isDirectory) { // 如果是文件，删除
                    file.delete()
                } else { // 目录
                    if (file.listFiles().isEmpty()) { // 目录下没有文件或者目录，删除
                        file.delete()
                    }
                }
            }
        }
    }

    fun showDownloadProgress(context: Context, file: File): AlertDialog {
        val mAlertDialog = AlertDialog.Builder(context).create()
        val inflate = LayoutInflater.from(context).inflate(R.layout.layout_download_progress, null)
        val cancelText = inflate.findViewById<TextView>(R.id.cancel_text)
        cancelText.setOnClickListener {
            file.delete()
            DownloadUtil.get()?.cancelDownload()
            mAlertDialog.dismiss()
        }
        // The dialog is shown before its window is styled, so the window exists for the changes
        // that follow.
        mAlertDialog.show()
        mAlertDialog.setCancelable(false)
        val window = mAlertDialog.window
        window!!.setBackgroundDrawableResource(R.color.transparent) // 设置背景颜色为透明色
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        window.setContentView(inflate)
        return mAlertDialog
    }

    @Throws(JSONException::class)
    fun toMap(jsonObj: JSONObject): Map<String, String> {
        val map = HashMap<String, String>()
        val keys = jsonObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // getString coerces non-string values, such as numbers or nested objects, to their
            // text form.
            val value = jsonObj.getString(key)
            map[key] = value
        }
        return map
    }
}
