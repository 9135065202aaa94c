/*
 * Saves a bitmap to a file on the IO dispatcher, turns the file into a URI and sends it with
 * ACTION_SEND to one fixed activity of another package. If that launch throws, the system share
 * chooser opens with the same image instead. The constructor only holds the bitmap and the
 * activity that launches the intents.
 */
package app.share.image

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import com.xiangzi.libcommon.AppGlobals
import com.xiangzi.libcommon.utils.JkLogUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShareImageTask(
    private val bitmap: Bitmap,
    private val activity: Activity
) {

    suspend fun run() {
        val data = withContext(Dispatchers.IO) {
            ShareSystemUtils.saveBitmapToFile(
                bitmap
            )
        }
        Log.i(
            "TAG",
            "data = " + data?.path
        )
        // If saving yields null, run ends without sharing anything.
        data?.let {
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    AppGlobals.getApplication(),
                    "cn.zfzq.rqz.ykkd_file_provider", data
                )
            } else {
                Uri.fromFile(data)
            }
            Log.d("AA", "协程测试 开始执行，线程：" + Thread.currentThread().name)
            try {
                JkLogUtils.i("TAG", "uri = $uri")
                var intent = Intent()
                intent.type = "image/*"
                // An explicit component skips intent resolution. If that package or activity is
                // absent, startActivity throws ActivityNotFoundException, and the catch turns that
                // into the chooser.
                intent.component = ComponentName(
                    "com.tencent.mm",
                    "com.tencent.mm.ui.tools.ShareImgUI"
                )
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                activity.startActivity(intent)
            } catch (e: Exception) {
                JkLogUtils.i("TAG", "error : " + e.message)
                // 尚未安装微信,系统弹框分享
                var intent = Intent(Intent.ACTION_SEND)
                intent.type = "image/*"
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(Intent.createChooser(intent, "分享"))
            }
        }
    }

}
