/*
 * Writes a nullable bitmap to a file on the IO dispatcher and shares it via ACTION_SEND to a fixed
 * activity of another package, granting that activity read access to the URI. If that launch
 * throws, a system chooser with the same image is shown instead. The bitmap must be non-null when
 * run is called.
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SharePyqToTimelineTask(
    private val activity: Activity,
    private val resource: Bitmap?
) {

    suspend fun run() {
        val data = withContext(Dispatchers.IO) {
            // The !! throws inside withContext when resource is null, so the exception propagates
            // out of run before anything is logged.
            ShareSystemUtils.saveBitmapToFile(
                resource!!
            )
        }
        Log.i(
            "TAG",
            "data = " + data?.path
        )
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
                var intent = Intent()
                intent.component = ComponentName(
                    "com.tencent.mm",
                    "com.tencent.mm.ui.tools.ShareToTimeLineUI"
                )
                intent.action = Intent.ACTION_SEND
                intent.type = "image/*"
                intent.flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                activity.startActivity(intent)
            } catch (e: Exception) {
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
