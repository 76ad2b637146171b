/*
 * Previews one file named in the intent extras: a video played on cropFrameView with a seek bar
 * and play button, or, when funType is 3, a still image drawn once onto the same SurfaceView.
 * initData reads filePath, title and funType, and init then registers either the playback path
 * (surface callback, doPlay, prepared listener, play with its timer and handler) or the image path
 * (surface callback, drawBitmap). Saving first calls HttpsManager.appStates with code 4, and the
 * returned status decides the outcome. On status 1 the file is moved into a media folder and
 * SaveSuccActivity opens; on status 2 a purchase page may open in WebActivity; on other handled
 * statuses only a toast is shown. mMediaPlayer and mTimer are shared by these callbacks and are
 * released in onDestroy.
 */
package com.welvobex.watermark.ui.videoclip

import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.RelativeLayout
import android.widget.SeekBar

import com.welvobex.watermark.R
import com.welvobex.watermark.network.exception.OkHttpException
import com.welvobex.watermark.network.https.HttpsManager
import com.welvobex.watermark.network.listener.IDisponseDataListener
import com.welvobex.watermark.ui.WebActivity
import com.welvobex.watermark.ui.base.BaseActivity
import com.welvobex.watermark.ui.model.AppStatesModel
import com.welvobex.watermark.utils.ActivityManager
import com.welvobex.watermark.utils.FileUtils
import com.welvobex.watermark.utils.MD5Util
import com.welvobex.watermark.utils.ScreenUtils
import com.welvobex.watermark.utils.SharedPreferencesUtils
import com.welvobex.watermark.utils.TimeUtils
import com.welvobex.watermark.utils.Tools

import kotlinx.android.synthetic.main.activity_preview.*

import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class PreviewActivity : BaseActivity() {

    /**
     * Receives the what=1234 messages that play()'s Timer sends from its own thread, and copies
     * the player's position into the elapsed-time label and the seek bar on the handler's thread;
     * returning false leaves the message unconsumed by the callback.
     */
    private val mHandler: Handler = Handler(Handler.Callback { msg ->
        if (msg.what == 1234) {
            // Skips ticks that arrive after releasePlayer() has set the player to null.
            if (null != mMediaPlayer) {
                tv_video_curProcess.text = TimeUtils.formatTime(mMediaPlayer!!.currentPosition)
                // Progress is in milliseconds, matching the max set from the duration, so 12.5 s
                // into a 60 s clip gives 12500 of 60000.
                seekbar_control.progress = mMediaPlayer!!.currentPosition
            }
        }
        false
    })

    /**
     * Created anew in doPlay each time the surface is created, set to null only by releasePlayer,
     * and never created in image mode (funType 3).
     */
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * Started by play() with a one-second period and cancelled on the next start or in onDestroy;
     * pausing leaves it running, so ticks keep writing the paused position.
     */
    private var mTimer: Timer? = null

    override fun getLayoutResId(): Int = R.layout.activity_preview

    private var filePath: String? = null
    private var title: String? = null
    /**
     * True while switchFullScreen has requested landscape; onKeyDown reads it so Back leaves full
     * screen before leaving the activity.
     */
    private var ISFULLSCREEN = false
    /**
     * 3 selects the image path in init and the image save in appStates; any other value, including
     * 0 when the extra is absent, is treated as video.
     */
    private var funType = 0
    override fun initData() {
        intent.extras.apply {
            filePath = getString("filePath")
            title = getString("title")
            funType = getInt("funType")
        }
        // Called without a listener, so nothing here depends on its result.
        HttpsManager.appStates(funType, 3)
    }

    override fun init() {
        super.init()
        tv_title.text = title
        setSurfaceViewCorner()
        // Only one of the two surface callbacks is registered, so cropFrameView either hosts the
        // MediaPlayer or receives a single drawn bitmap.
        if (funType != 3) {
            setPlayCallback()
            initControl()
        } else {
            setImgCallBack(cropFrameView)
        }

        // Clicks on these four views are routed to onViewClick.
        initViewsWithClick(R.id.btn_save, R.id.iv_back, R.id.iv_video_play, R.id.iv_fillScreen)
    }

    private fun setSurfaceViewCorner() {
        // Clip the preview surface to rounded corners
        cropFrameView.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Uses the view's current size each time the outline is requested, with a 7 dp
                // radius converted to pixels.
                outline.setRoundRect(0, 0, view.width, view.height, ScreenUtils.dp2px(7).toFloat())
            }
        }
        cropFrameView.clipToOutline = true
    }

    private fun initControl() {
        // The play button stays disabled until the prepared listener enables it, so play() cannot
        // start a player still being prepared.
        iv_video_play.isEnabled = false
        seekbar_control.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            // Seeking happens only when the user lets go of the thumb, not while dragging;
            // progress is already in milliseconds.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mMediaPlayer!!.seekTo(seekBar.progress)
            }
        })
    }

    private fun setPlayCallback() {
        cropFrameView.holder.addCallback(object : SurfaceHolder.Callback {
            // Runs on every surface creation; doPlay releases any earlier player before building a
            // new one.
            override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                doPlay(filePath!!, surfaceHolder)
            }

            override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            // Nothing is released here; the player is freed only by the next doPlay or by
            // onDestroy.
            override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
            }
        })
    }

    private fun doPlay(filePath: String, surfaceHolder: SurfaceHolder?) {
        // A missing holder or empty path leaves any current player untouched and starts nothing.
        if (null == surfaceHolder || TextUtils.isEmpty(filePath)) {
            return
        }
        releasePlayer()
        try {
            mMediaPlayer = MediaPlayer()
            // Listeners are attached before prepareAsync so the prepared callback cannot be
            // missed.
            setPrepareListener()
            mMediaPlayer!!.setDisplay(surfaceHolder)
            mMediaPlayer!!.setDataSource(filePath)
            // Returns immediately; the prepared listener continues the setup. Only IOException
            // from setDataSource is caught, leaving a created but unprepared player.
            mMediaPlayer!!.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun setPrepareListener() {
        mMediaPlayer?.apply {
            // Starting then pausing leaves the player paused at its start, so play() later resumes
            // it with start().
            mMediaPlayer!!.setOnPreparedListener { mp ->
                mMediaPlayer!!.start()
                mMediaPlayer!!.pause()
                include_video_control.visibility = View.VISIBLE
                iv_video_play.isEnabled = true
                // Duration is in milliseconds; a 60 s clip sets max to 60000 and the total label
                // to TimeUtils.formatTime(60000).
                val mediaDuration = mp.duration
                seekbar_control.max = mediaDuration
                tv_video_total.text = TimeUtils.formatTime(mediaDuration)
            }
            mMediaPlayer!!.setScreenOnWhilePlaying(true)
            // On completion replay() rewinds and pauses instead of stopping, keeping the player
            // prepared.
            mMediaPlayer!!.setOnCompletionListener { replay() }
            // Fires once the video dimensions are known, reshaping the surface to the video's
            // aspect ratio.
            mMediaPlayer!!.setOnVideoSizeChangedListener { _, _, _ -> changeVideoSize() }
        }
    }

    private fun changeVideoSize() {
        val videoWidth = mMediaPlayer!!.videoWidth
        val videoHeight = mMediaPlayer!!.videoHeight
        val params = cropFrameView.layoutParams as RelativeLayout.LayoutParams
        val sfParams = include_video_surface.layoutParams as RelativeLayout.LayoutParams
        var showWidth = cropFrameView.width
        var showHeight = cropFrameView.height
        // A video narrower than tall keeps the current height and scales the width; otherwise the
        // width is kept and the height scaled. With a 1000×600 surface, 720×1280 gives width
        // 600*720/1280 = 337; 1920×1080 gives height 1000*1080/1920 = 562, truncated by integer
        // division. When both sizes are 0 the else branch runs and its zero check skips the
        // division.
        if (videoWidth < videoHeight) {
            if (0 != videoHeight) {
                showWidth = showHeight * videoWidth / videoHeight
            }
            include_video_surface.background = null
        } else {
            if (0 != videoWidth) {
                showHeight = showWidth * videoHeight / videoWidth
            }
        }
        params.width = showWidth
        params.height = showHeight
        // Margins are 13 dp on the sides and 23 dp top and bottom, the same values drawBitmap
        // uses.
        sfParams.setMargins(ScreenUtils.dp2px(13), ScreenUtils.dp2px(23), ScreenUtils.dp2px(13), ScreenUtils.dp2px(23))
        include_video_surface.layoutParams = sfParams
    }

    /**
     *  释放MediaPlayer
     */
    private fun releasePlayer() {
        // Afterwards mMediaPlayer is null, so the handler, replay and play all treat the player as
        // gone.
        if (null != mMediaPlayer) {
            mMediaPlayer!!.stop()
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }
    }


    /**
     *  视频播放完后恢复
     */
    private fun replay() {
        if (null != mMediaPlayer) {
            // Keeps the same prepared player for another play, and shows icon_player_bf, the icon
            // play() sets when paused.
            mMediaPlayer!!.seekTo(0)
            mMediaPlayer!!.pause()
            iv_video_play.setImageResource(R.mipmap.icon_player_bf)
        }
    }

    /**
     *  播放或暂停
     */
    private fun play() {
        if (null != mMediaPlayer) {
            // Toggles on isPlaying; start resumes from the current position, which is 0 after
            // replay.
            if (!mMediaPlayer!!.isPlaying) {
                mMediaPlayer!!.start()
                // The timer of an earlier play is cancelled first.
                mTimer?.cancel()
                mTimer = Timer()
                // First tick runs at once (delay 0), then every 1000 ms on the Timer's thread,
                // which is why the UI update goes through mHandler.
                mTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        mHandler.sendEmptyMessage(1234)
                    }
                }, 0, 1000)
                iv_video_play.setImageResource(R.mipmap.icon_player_zt)
            } else {
                mMediaPlayer!!.pause()
                iv_video_play.setImageResource(R.mipmap.icon_player_bf)
            }
        }
    }

    private fun setImgCallBack(surfaceView: SurfaceView) {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            // Drawing happens on creation and again on every size change, since the surface keeps
            // nothing drawn once it is recreated or resized.
            override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                drawBitmap(surfaceHolder)
            }

            override fun surfaceChanged(surfaceHolder: SurfaceHolder, i: Int, i1: Int, i2: Int) {
                drawBitmap(surfaceHolder)
            }

            override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {

            }
        })
    }

    private fun drawBitmap(surfaceHolder: SurfaceHolder?) {
        surfaceHolder ?: return
        // Decodes the file at full size on every call, including each surfaceChanged.
        val bitmapSrc = BitmapFactory.decodeFile(filePath)
        val params = cropFrameView.layoutParams as RelativeLayout.LayoutParams
        val sfParams = include_video_surface.layoutParams as RelativeLayout.LayoutParams
        include_video_surface.background = null
        val showW = bitmapSrc.width
        val showH = bitmapSrc.height
        // defW is the screen width less 13 dp per side, and defH is the screen height less 47 dp
        // and 80 dp. On a 1080×2340 px screen at 3x density: defW = 1080 − 78 = 1002, and defH =
        // 2340 − 141 − 240 = 1959.
        val defW = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(13) * 2
        val defH = ScreenUtils.getScreenHeight() - ScreenUtils.dp2px(47) - ScreenUtils.dp2px(80)
        var pW = defW
        var pH = defH

        // A bitmap smaller than both bounds is stretched to the full default area: an 800×600
        // bitmap gives pW 1002 and pH 1959 − 138 = 1821. In the other branch, a 900×3000 bitmap
        // gives pW 900 − 78 = 822 and pH 1821.
        if (showW < defW && showH < defH) {
            pH = defH - ScreenUtils.dp2px(23) * 2
        } else {
            // Otherwise each side that is smaller than the default takes the bitmap's size less
            // the margins, or its own size when no larger than the margins, and the height is
            // capped at the default height less the margins.
            if (showW < defW) {
                pW = if (showW > ScreenUtils.dp2px(13) * 2) showW - ScreenUtils.dp2px(13) * 2 else showW
            }
            pH = if (showH < defH) {
                if (showH > ScreenUtils.dp2px(23) * 2) showH - ScreenUtils.dp2px(23) * 2 else showH
            } else {
                defH - ScreenUtils.dp2px(23) * 2
            }
        }
        sfParams.setMargins(ScreenUtils.dp2px(13), ScreenUtils.dp2px(23), ScreenUtils.dp2px(13), ScreenUtils.dp2px(23))
        params.width = pW
        params.height = pH
        sfParams.width = pW
        sfParams.height = pH
        include_video_surface.layoutParams = sfParams
        // Scales to exactly pW × pH, so the bitmap's aspect ratio is not preserved.
        val showBitmap = Bitmap.createScaledBitmap(bitmapSrc, pW, pH, true)
        if (!bitmapSrc.isRecycled) {
            bitmapSrc.recycle()
        }
        // The scaled bitmap is drawn at the surface's top-left corner and posted in one
        // lock/unlock pair.
        val canvas = surfaceHolder.lockCanvas()
        canvas.drawBitmap(showBitmap, 0f, 0f, null)
        surfaceHolder.unlockCanvasAndPost(canvas)
    }

    override fun onViewClick(view: View?) {
        // A null view throws instead of being ignored.
        view ?: throw NullPointerException()
        when (view.id) {
            // Save does not write the file directly; it first goes through the status check in
            // appStates.
            R.id.btn_save -> appStates()
            R.id.iv_back -> finish()
            R.id.iv_video_play -> play()
            R.id.iv_fillScreen -> switchFullScreen()
        }
    }

    private fun switchFullScreen() {
        // Leaving full screen shrinks a portrait video's container by 47 dp plus 300 dp from its
        // current height. It resizes a landscape video's surface to the screen width less 26 dp,
        // with height by aspect ratio: 1002 wide at 1920×1080 gives 1002*1080/1920 = 563. Entering
        // full screen gives the container (portrait video) or the surface (landscape video)
        // ScreenUtils' current screen size, and hides the title and save button.
        val videoWidth = mMediaPlayer!!.videoWidth
        val videoHeight = mMediaPlayer!!.videoHeight
        if (ISFULLSCREEN) {
            ISFULLSCREEN = false
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            if (videoWidth < videoHeight) {
                val p = include_video_surface.layoutParams as RelativeLayout.LayoutParams
                p.height = include_video_surface.height - ScreenUtils.dp2px(47) - ScreenUtils.dp2px(300)
                include_video_surface.background = null
                include_video_surface.layoutParams = p
            } else {
                val params = cropFrameView.layoutParams as RelativeLayout.LayoutParams
                val pW = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(13) * 2
                params.width = pW
                if (0 != videoWidth) {
                    params.height = pW * videoHeight / videoWidth
                }
                cropFrameView.layoutParams = params
            }
            include_title.visibility = View.VISIBLE
            btn_save.visibility = View.VISIBLE
        } else {
            ISFULLSCREEN = true
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            if (videoWidth < videoHeight) {
                val p = include_video_surface.layoutParams as RelativeLayout.LayoutParams
                p.width = ScreenUtils.getScreenWidth()
                p.height = ScreenUtils.getScreenHeight()
                include_video_surface.setBackgroundResource(R.drawable.bg_black_7radius_shape)
                include_video_surface.layoutParams = p
            } else {
                val params = cropFrameView.layoutParams as RelativeLayout.LayoutParams
                params.width = ScreenUtils.getScreenWidth()
                params.height = ScreenUtils.getScreenHeight()
                cropFrameView.layoutParams = params
            }
            include_title.visibility = View.GONE
            btn_save.visibility = View.GONE
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back in full screen only exits full screen; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && ISFULLSCREEN) {
            switchFullScreen()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun appStates() {
        showLoading()
        HttpsManager.appStates(funType, 4, object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {
                dimissLoading()
                val appStatesModel = resultObj as AppStatesModel
                // Status 1 saves, 2 shows a no-membership toast and opens the purchase page when a
                // user bean exists, and 3 and 4 only show a toast. Any other status only dismisses
                // the loading view.
                when (appStatesModel.info!!.status) {
                    1 -> {
                        // When the move fails, the path is empty, the failure toast stays and
                        // SaveSuccActivity does not open.
                        val filePath = if (funType == 3) saveImagePhoto() else saveVideoPhoto()
                        val bd = Bundle()
                        bd.putString("filePath", filePath)
                        bd.putString("title", title)
                        bd.putInt("funType", funType)
                        if (filePath.isNotEmpty()) ActivityManager.go2Activity(this@PreviewActivity, SaveSuccActivity::class.java, bd)
                    }
                    2 -> {
                        Tools.showToast("非会员且无免费次数")
                        if (SharedPreferencesUtils.getUserBean() != null) {
                            var webUrl = "https://m.purchase.example/video/purchase?appid=1&version_id=100&qd=xiaopi"
                                webUrl += "&user_id=" + SharedPreferencesUtils.getUserBean().id
                                // The page receives the user id, the MD5 of the token from
                                // MD5Util.string2MD5 rather than the token itself, and funType as
                                // from_fun.
                                webUrl += "&mdtk=" + MD5Util.string2MD5(SharedPreferencesUtils.getUserBean().token)
                            webUrl += "&from_fun=$funType"
                            val bd = Bundle()
                            bd.putString("url", webUrl)
                            ActivityManager.go2Activity(this@PreviewActivity, WebActivity::class.java, bd)
                        }
                    }
                    3 -> Tools.showToast("未登录或token失效")
                    4 -> Tools.showToast(appStatesModel.msg)
                }
            }

            override fun onFailure(reasonObj: Any?) {
                Log.i("TAG", reasonObj.toString())
                dimissLoading()
                // Loading is dismissed first, so the failure toast appears with the spinner
                // already gone.
                Tools.showToast((reasonObj as OkHttpException).msg.toString())
            }
        })
    }

    private fun saveImagePhoto(): String {
        // The name is image_ plus the current milliseconds plus the source suffix.
        // FileUtils.getCAMERA_PATH() is concatenated directly, so it must end with a separator.
        val filename = "image_${System.currentTimeMillis()}${FileUtils.getFileSuffix(filePath!!)}"
        val file = File(FileUtils.getCAMERA_PATH() + filename)
        return if (FileUtils.moveFileTo(File(filePath), file)) {
            val uri = Uri.fromFile(file)
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
            Tools.showToast("保存成功${file.absolutePath}")
            file.absolutePath
        } else {
            Tools.showToast("保存失败")
            ""
        }
    }

    private fun saveVideoPhoto(): String {
        // FileUtils.getVIDEO_PATH() is used as the destination file itself, with no name appended
        // here.
        val file = File(FileUtils.getVIDEO_PATH())
        return if (FileUtils.moveFileTo(File(filePath), file)) {
            // One timestamp is used for the taken, modified and added fields.
            val contentValues = getVideoContentValues(file, System.currentTimeMillis())
            try {
                // Registers the moved file in MediaStore and broadcasts the returned content uri
                // to the media scanner.
                val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
            } catch (e: Exception) {
                // If the MediaStore insert throws, this broadcast falls back to the file's own
                // file:// uri.
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                e.printStackTrace()
            }
            Tools.showToast("保存成功${file.absolutePath}")
            file.absolutePath
        } else {
            Tools.showToast("保存失败")
            ""
        }
    }

    private fun getVideoContentValues(paramFile: File, paramLong: Long): ContentValues =
            ContentValues().apply {
                // The MIME type is always video/mp4 whatever the file's extension, and SIZE is
                // read from the file after the move.
                put(MediaStore.Video.Media.TITLE, paramFile.name)
                put(MediaStore.Video.Media.DISPLAY_NAME, paramFile.name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.DATE_TAKEN, paramLong)
                put(MediaStore.Video.Media.DATE_MODIFIED, paramLong)
                put(MediaStore.Video.Media.DATE_ADDED, paramLong)
                put(MediaStore.Video.Media.DATA, paramFile.absolutePath)
                put(MediaStore.Video.Media.SIZE, paramFile.length())
            }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is cancelled before the player is released, so no new ticks are scheduled;
        // ticks already queued are skipped by the handler's null check.
        mTimer?.cancel()
        releasePlayer()
    }

}
