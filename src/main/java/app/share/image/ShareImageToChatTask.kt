/*
 * Writes the held bitmap to a file on the IO dispatcher, converts the file into a URI and launches
 * an image ACTION_SEND aimed at one fixed activity in another package. Any exception from that
 * launch falls back to the system chooser. The bitmap is nullable in the constructor but must be
 * non-null by the time run is called.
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

class ShareImageToChatTask(
    private val activity: Activity,
    private val resource: Bitmap?
) {

    suspend fun run() {
        val data = withContext(Dispatchers.IO) {
            // resource!! throws NullPointerException inside the IO block when the bitmap is null,
            // so run fails before any file or intent exists.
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
                intent.type = "image/*"
                intent.component = ComponentName(
                    "com.tencent.mm",
                    "com.tencent.mm.ui.tools.ShareImgUI"
                )
                intent.action = Intent.ACTION_SEND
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
