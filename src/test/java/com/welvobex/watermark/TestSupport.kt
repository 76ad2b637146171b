package com.welvobex.watermark

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.welvobex.watermark.network.https.HttpsManager
import com.welvobex.watermark.network.listener.IDisponseDataListener
import com.welvobex.watermark.ui.model.LoginModel
import com.welvobex.watermark.ui.model.UserBean
import com.welvobex.watermark.utils.SharedPreferencesUtils
import com.welvobex.watermark.utils.Tools
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubserver.StubApiServer
import java.io.File
import java.nio.file.Files

/** Test-side helpers: the in-process stub API server, the host's part of Robolectric, and sample media. */
object TestSupport {
    val server: StubApiServer get() = StubApiServer.start()

    /** Idles the main looper until [cond] holds, as a device's looper would while the network answers. */
    fun waitFor(timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        ShadowLooper.idleMainLooper()
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
    }

    /** Logs a phone user in through the app's own calls (sendsms, login) and stores it as LoginActivity does. */
    fun login(phone: String): UserBean {
        var user: UserBean? = null
        val ignore = object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {}
            override fun onFailure(reasonObj: Any?) {}
        }
        HttpsManager.sendSms(phone, ignore)
        waitFor { server.smsCode(phone) != null }
        HttpsManager.login(phone, server.smsCode(phone), 1, object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {
                user = (resultObj as LoginModel).info
            }
            override fun onFailure(reasonObj: Any?) {}
        })
        waitFor { user != null }
        SharedPreferencesUtils.setUserBean(user)
        return user!!
    }

    /** A sample made with Debian's ffmpeg from its lavfi sources, e.g. "testsrc=size=320x240:rate=25:duration=4". */
    fun media(source: String, name: String): String {
        val out = File(Files.createTempDirectory("sample").toFile(), name)
        val frames = if (name.endsWith(".mp4")) arrayOf("-pix_fmt", "yuv420p") else arrayOf("-frames:v", "1")
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source, *frames, out.path)
        return out.path
    }

    /** A video file the player can open: the device's part, told to Robolectric's MediaPlayer. */
    fun video(seconds: Int = 4, size: String = "320x240"): String {
        val path = media("testsrc=size=$size:rate=25:duration=$seconds", "sample.mp4")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(seconds * 1000, 0))
        return path
    }

    /** ffprobe's value of one entry, e.g. "stream=width,height" or "format=duration". */
    fun probe(path: String, entries: String): String =
        run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries, "-of", "csv=p=0", path).trim()

    fun run(vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { out }
        return out
    }

    /** Fires surfaceCreated as a device would, with a holder whose canvas draws into a bitmap. */
    fun createSurface(view: SurfaceView, width: Int = 640, height: Int = 480): BitmapSurfaceHolder {
        val holder = BitmapSurfaceHolder(width, height)
        shadowOf(view).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        return holder
    }
}

/** Base of the app's tests: Robolectric, the stub server up and answering, and a clean click filter for each test (Robolectric
 *  restarts the clock while Tools keeps its last click in a static). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server get() = TestSupport.server

    @Before
    fun startServerAndForgetLastClick() {
        server.failing.clear()
        Tools::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, Long.MIN_VALUE / 2)
    }
}

/** The device's surface: a holder whose canvas draws into a bitmap, so drawn pictures can be checked. */
class BitmapSurfaceHolder(width: Int, height: Int) : SurfaceHolder {
    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    override fun lockCanvas(): Canvas = Canvas(bitmap)
    override fun lockCanvas(dirty: Rect?): Canvas = Canvas(bitmap)
    override fun unlockCanvasAndPost(canvas: Canvas?) {}
    override fun addCallback(callback: SurfaceHolder.Callback?) {}
    override fun removeCallback(callback: SurfaceHolder.Callback?) {}
    override fun isCreating() = false
    override fun setType(type: Int) {}
    override fun setFixedSize(width: Int, height: Int) {}
    override fun setSizeFromLayout() {}
    override fun setFormat(format: Int) {}
    override fun setKeepScreenOn(screenOn: Boolean) {}
    override fun getSurface(): Surface? = null
    override fun getSurfaceFrame() = Rect(0, 0, bitmap.width, bitmap.height)
}
