/*
 * Saves a bitmap to a file on the IO dispatcher and builds a content or file URI for it depending
 * on API level. It then sends the URI with ACTION_SEND straight to a fixed activity in another
 * package. When that explicit launch throws, the same image goes to the system share chooser
 * instead.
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

class SharePyqImageTask(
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
        // Both branches sit inside let, so a null result from saveBitmapToFile means run returns
        // without launching anything.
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
                intent.component = ComponentName(
                    "com.tencent.mm",
                    "com.tencent.mm.ui.tools.ShareToTimeLineUI"
                )
                intent.action = Intent.ACTION_SEND
                intent.type = "image/*"
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving activity read the content URI
                // without the provider being exported. NEW_TASK starts that activity outside the
                // caller's task.
                intent.flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                activity.startActivity(intent)
            } catch (e: Exception) {
                // The catch takes any Exception from the try block, including
                // ActivityNotFoundException when the target component is missing. It logs the
                // message and then opens the chooser.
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
