/*
 * Saves a bitmap as a PNG under the app's external cache folder, finding the folder through
 * AppGlobals. A missing folder, any thrown write error and a compress that reports failure all end
 * as null, so callers check only one result.
 */
package app.share.image

import android.graphics.Bitmap

import com.xiangzi.libcommon.AppGlobals

import java.io.File

object ShareSystemUtils {

    /**
     * Writes the bitmap as a new PNG in the app's external cache folder, which the FileProvider's
     * paths cover and another app can open directly before N. Returns null when it can't be written.
     */
    fun saveBitmapToFile(bitmap: Bitmap): File? {
        val dir = AppGlobals.getApplication().externalCacheDir ?: return null
        return try {
            val file = File.createTempFile("share_", ".png", dir)
            val saved = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (saved) file else null
        } catch (e: Exception) {
            null
        }
    }

}
