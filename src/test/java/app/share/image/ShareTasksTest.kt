/*
 * Robolectric tests for the four image share tasks. With a target screen installed, a task must
 * start exactly one ACTION_SEND intent to it whose stream URI decodes to the bitmap's pixels.
 * Without that screen, it must start a chooser wrapping such an intent, and with a null bitmap or
 * a failed save it must start nothing. setUp must run first to reset the FileProvider cache and
 * make unresolvable starts throw.
 */
package app.share.image

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri

import androidx.core.content.FileProvider

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTasksTest {

    private val chat = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
    private val timeline = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
    /**
     * Timeline shares must carry both flags; the chat tests pass 0, so any flags pass there.
     */
    private val timelineFlags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION

    private lateinit var activity: Activity
    /**
     * A 4x3 solid red bitmap; assertSent decodes the shared file and compares it pixel by pixel
     * against this.
     */
    private val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    @Before
    fun setUp() {
        // FileProvider caches its roots per authority, but each test gets a new data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as HashMap<*, *>).clear() }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With activity checking on, starting an intent that no installed activity resolves
        // throws, so a task can only reach a screen that install() added.
        shadowOf(activity.application).checkActivities(true)
        // The chooser itself must resolve too, or the fallback starts in the no-screen test would
        // throw.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } }
        )
    }

    /**
     * Adds the screen with a filter for sending images, so a target-specific ACTION_SEND image
     * intent resolves to it.
     */
    private fun install(screen: ComponentName) {
        val packageManager = shadowOf(activity.packageManager)
        packageManager.addActivityIfNotPresent(screen)
        packageManager.addIntentFilterForActivity(screen, IntentFilter(Intent.ACTION_SEND, "image/*"))
    }

    private fun allTasks(): List<suspend () -> Unit> = listOf(
        { ShareImageTask(bitmap, activity).run() },
        { ShareImageToChatTask(activity, bitmap).run() },
        { SharePyqImageTask(bitmap, activity).run() },
        { SharePyqToTimelineTask(activity, bitmap).run() }
    )

    private fun assertSent(intent: Intent, component: ComponentName?, flags: Int) {
        assertEquals(component, intent.component)
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("image/*", intent.type)
        // Masking checks that every expected flag is set while allowing others: for timelineFlags
        // both bits must be present, and with 0 the check always passes.
        assertEquals(flags, intent.flags and flags)
        val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("cn.zfzq.rqz.ykkd_file_provider", uri.authority)
        val image = BitmapFactory.decodeStream(activity.contentResolver.openInputStream(uri))
        assertTrue(image.sameAs(bitmap))
    }

    private fun share(screen: ComponentName, flags: Int, task: suspend () -> Unit) {
        install(screen)
        runBlocking { task() }
        assertSent(shadowOf(activity).nextStartedActivity, screen, flags)
        // A second start would mean the task launched more than one screen.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun shareImageTaskSendsToChatScreen() = share(chat, 0) { ShareImageTask(bitmap, activity).run() }

    @Test
    fun shareImageToChatTaskSendsToChatScreen() = share(chat, 0) { ShareImageToChatTask(activity, bitmap).run() }

    @Test
    fun sharePyqImageTaskSendsToTimelineScreen() =
        share(timeline, timelineFlags) { SharePyqImageTask(bitmap, activity).run() }

    @Test
    fun sharePyqToTimelineTaskSendsToTimelineScreen() =
        share(timeline, timelineFlags) { SharePyqToTimelineTask(activity, bitmap).run() }

    @Test
    fun eachTaskFallsBackToChooserWhenScreenIsAbsent() {
        // No screen is installed here, so every task must fall back to the chooser, one started
        // intent per task.
        for (task in allTasks()) {
            runBlocking { task() }
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("分享", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            // The wrapped intent has no component and must carry NEW_TASK.
            assertSent(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!, null, Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    @Test
    fun nothingStartsWhenBitmapIsNullOrSavingFails() {
        install(chat)
        install(timeline)
        // A null bitmap throws from run() rather than being skipped quietly, for both of these
        // task classes.
        assertThrows(NullPointerException::class.java) { runBlocking { ShareImageToChatTask(activity, null).run() } }
        assertThrows(NullPointerException::class.java) { runBlocking { SharePyqToTimelineTask(activity, null).run() } }
        val folder = activity.externalCacheDir!!
        // The throwing runs left no file behind in the cache folder.
        assertEquals(0, folder.list()!!.size)
        // A plain file where the cache folder should be makes every save fail.
        folder.delete()
        folder.writeText("")
        for (task in allTasks()) {
            runBlocking { task() }
        }
        // Even with both screens installed, no task started anything once saving failed.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

}
