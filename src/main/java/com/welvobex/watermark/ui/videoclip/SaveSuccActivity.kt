/*
 * Shows a finished save: its title, the saved path, an optional format line and a preview of the
 * file on one SurfaceView. initData reads the intent extras before init uses them. init then picks
 * a mode from funType: it either draws the file as a still image each time the surface is created
 * or changed, or plays it as a video. In video mode the surface callback builds a MediaPlayer,
 * whose prepared listener enables the controls, and play() starts a Timer whose ticks reach the
 * main thread through mHandler. onDestroy stops the timer and releases the player.
 */
package com.welvobex.watermark.ui.videoclip

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.welvobex.watermark.R
import com.welvobex.watermark.ui.MainActivity
import com.welvobex.watermark.ui.base.BaseActivity
import com.welvobex.watermark.ui.widget.CropFrameView
import com.welvobex.watermark.utils.ActivityManager
import com.welvobex.watermark.utils.ScreenUtils
import com.welvobex.watermark.utils.TimeUtils

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class SaveSuccActivity : BaseActivity() {

    /**
     * It stays null in image mode and until the surface is first created.
     */
    private var mMediaPlayer: MediaPlayer? = null
    private var mTimer: Timer? = null
    /**
     * True while in landscape full screen; switchFullScreen flips it, and onKeyDown reads it so
     * Back leaves full screen before leaving the activity.
     */
    private var isFullScreen = false
    private var title: String? = null
    private var filePath: String? = null
    /**
     * getInt returns 0 when the extra is absent, so a missing funType takes the video path and
     * hides the format line.
     */
    private var funType: Int? = 0
    private var formatStr: String? = null

    override fun getLayoutResId(): Int {
        return R.layout.activity_save_succ
    }

    override fun initData() {
        // The cast needs the launching intent to carry extras, and all four values must be read
        // here before init puts them on screen.
        val bundle = intent.extras as Bundle
        filePath = bundle.getString("filePath")
        formatStr = bundle.getString("format")
        title = bundle.getString("title")
        funType = bundle.getInt("funType")
    }

    override fun init() {
        super.init()
        findViewById<TextView>(R.id.tv_title).text = title
        if (funType == 8) {
            findViewById<TextView>(R.id.tv_preview_convertFormat).visibility = View.VISIBLE
            var span = SpannableString("转换格式：${formatStr}")
            // The label before the format name is 5 characters long, so the span from index 5 to
            // the end colours only the format value.
            span.setSpan(
                ForegroundColorSpan(Color.parseColor("#30A0FF")),
                5, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            findViewById<TextView>(R.id.tv_preview_convertFormat).text = span
        } else {
            findViewById<TextView>(R.id.tv_preview_convertFormat).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tv_preview_path).text = "保存路径：\n文件管理${filePath}"

        //设置surfaceView圆角
        setSurfaceViewCorner()

        //绑定播放对象
        if (funType != null && funType == 3) {
            // In mode 3 the file is decoded as an image and drawn straight onto the surface, and
            // no MediaPlayer is created, so the play button stays disabled from initControl.
            setImgCallBack(findViewById(R.id.cropFrameView))
        } else {
            //绑定播放对象
            setPlayCallback()
        }

        //初始化控制条
        initControl()

        // These ids are the ones onViewClick dispatches on.
        initViewsWithClick(R.id.btn_back_home, R.id.iv_back, R.id.iv_video_play, R.id.iv_fillScreen)
    }

    //设置surfaceView圆角
    private fun setSurfaceViewCorner() {
        // The outline uses the view's size at the moment it is built, so the 7 dp rounded corners
        // clip the surface to the frame's current bounds.
        findViewById<CropFrameView>(R.id.cropFrameView).outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, ScreenUtils.dp2px(7).toFloat())
            }
        }
        findViewById<CropFrameView>(R.id.cropFrameView).clipToOutline = true
    }

    //控制条
    private fun initControl() {
        // Play is disabled until the prepared listener enables it, so play() cannot be clicked
        // before a player has been prepared.
        findViewById<ImageView>(R.id.iv_video_play).isEnabled = false
        findViewById<SeekBar>(R.id.seekbar_control).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // SeekBar max and progress are both in milliseconds (duration and currentPosition), so
            // the progress is passed to seekTo unchanged.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //当拖拽动作停止后，重新设置播放进度
                mMediaPlayer!!.seekTo(seekBar.progress)
            }
        })
    }

    //设置bitmap监听
    private fun setImgCallBack(surfaceView: SurfaceView) {
        // Drawing on both creation and change repaints after a resize, and each call decodes the
        // file again.
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                drawBitmap(holder)
            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
                drawBitmap(holder)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {

            }
        })
    }

    //绘制图片
    private fun drawBitmap(holder: SurfaceHolder?) {
        // The frame and its background container get the same box, and the bitmap is stretched to
        // exactly that box, so its aspect ratio is not kept. Example with 1 dp = 3 px on a
        // 1080x2340 screen: the starting box is 1002x1299, and an 800x600 image is smaller on both
        // sides, so only the height loses the 46 dp of margins, giving 1002x1161.
        if (holder == null) return
        val bitmap = BitmapFactory.decodeFile(filePath)
        val params = findViewById<CropFrameView>(R.id.cropFrameView).layoutParams as RelativeLayout.LayoutParams
        val paramsSurfaceBg = findViewById<View>(R.id.include_video_surface).layoutParams as RelativeLayout.LayoutParams
        val w = bitmap.width
        val h = bitmap.height

        // Starting box: the screen width less 13 dp on each side, and the screen height less 47 dp
        // and 300 dp.
        var wView = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(13) - ScreenUtils.dp2px(13)
        var hView = ScreenUtils.getScreenHeight() - ScreenUtils.dp2px(47) - ScreenUtils.dp2px(300)
        if (w < wView && h < hView) {
            hView = hView - ScreenUtils.dp2px(23) - ScreenUtils.dp2px(23)
        } else {
            // A narrower image takes its own width less the side margins. Its height is capped by
            // the box, minus the vertical margins.
            // An image no larger than the margins keeps its own size.
            if (w < wView) {
                wView = if (w > ScreenUtils.dp2px(13) * 2) w - ScreenUtils.dp2px(13) - ScreenUtils.dp2px(13) else w
            }
            // Example with the same 1002x1299 box: a 1200x600 image is not narrower, so the width
            // stays 1002, and its height 600 is under the box and above 138 px, giving 1002x462.
            if (h >=hView){
                hView = hView - ScreenUtils.dp2px(23) - ScreenUtils.dp2px(23)
            }else{
                hView = if (h > ScreenUtils.dp2px(23) * 2) h - ScreenUtils.dp2px(23) - ScreenUtils.dp2px(23) else h
            }
        }
        // The container gets the 13 dp side and 23 dp top and bottom margins that were taken off
        // the box.
        paramsSurfaceBg.setMargins(ScreenUtils.dp2px(13), ScreenUtils.dp2px(23), ScreenUtils.dp2px(13), ScreenUtils.dp2px(23))
        params.width = wView
        params.height = hView
        paramsSurfaceBg.width = wView
        paramsSurfaceBg.height = hView

        findViewById<View>(R.id.include_video_surface).layoutParams = paramsSurfaceBg
        // The scaled copy is drawn at the surface's top-left corner, and the decoded original is
        // recycled once the copy exists.
        val bp = Bitmap.createScaledBitmap(bitmap, wView,
            hView, true)
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
        // The frame becomes visible only after unlockCanvasAndPost, so locking, drawing and
        // posting happen in one pass.
        val canvas = holder.lockCanvas()
        canvas.drawBitmap(bp, 0F, 0F, null)
        holder.unlockCanvasAndPost(canvas)
    }

    //设置视频播放监听
    private fun setPlayCallback() {
        findViewById<CropFrameView>(R.id.cropFrameView).holder.addCallback(object :
            SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // The player is built each time the surface is created, with that surface's
                // holder, since this callback is the only place playback is set up.
                doPlay(filePath!!, holder)
            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {

            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {

            }
        })
    }

    //做一些播放准备处理
    private fun doPlay(filePath: String, holder: SurfaceHolder?) {
        // An empty path or a missing holder leaves no player, so the control bar stays hidden and
        // play stays disabled.
        if (holder == null || TextUtils.isEmpty(filePath))
            return
        //释放之前的播放器
        releasePlayer()

        try {
            mMediaPlayer = MediaPlayer()
            //视频准备监听
            setPrepareListener()
            //设置surfaceview
            mMediaPlayer!!.setDisplay(holder)
            // The listeners and display are set before setDataSource and prepareAsync, so the
            // prepared callback is in place before preparation can finish.
            mMediaPlayer!!.setDataSource(filePath)
            //异步准备
            mMediaPlayer!!.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    //视频加载监听
    private fun setPrepareListener() {
        if (mMediaPlayer == null) return
        //准备完成回调
        mMediaPlayer!!.setOnPreparedListener { mp ->
            mMediaPlayer!!.start()
            // Starting then pausing leaves the player paused at the start, so the first play()
            // resumes from there; the control bar and play button are only made usable at this
            // point.
            mMediaPlayer!!.pause()
            findViewById<View>(R.id.include_video_control).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_video_play).isEnabled = true
            //获取视频总时长
            val duration = mp.duration
            // Example: a 90000 ms video gives the SeekBar a max of 90000, and each timer tick
            // later sets progress to currentPosition in the same unit.
            findViewById<SeekBar>(R.id.seekbar_control).max = duration
            //设置总时长
            findViewById<TextView>(R.id.tv_video_total).text = TimeUtils.formatTime(duration)
        }

        //设置播放时保持屏幕不黑屏
        mMediaPlayer!!.setScreenOnWhilePlaying(true)
        //播放完毕监听
        mMediaPlayer!!.setOnCompletionListener {
            //回到开头并暂停
            replay()
        }

        //视频尺寸变化时回调
        mMediaPlayer!!.setOnVideoSizeChangedListener { mp, width, height -> changeVideoSize() }
    }

    //根据视频尺寸调整视频大小
    private fun changeVideoSize() {
        // Fits the video inside the frame's current size while keeping its aspect ratio. Example:
        // a 1920x1080 video in a 1002x600 frame is wider than tall, so the width is 1002 and the
        // height 1080*1002/1920 = 563 after integer division. A 1080x1920 video in the same frame
        // gets height 600 and width 1080*600/1920 = 337. The params object is changed in place.
        val videoWidth = mMediaPlayer!!.videoWidth
        val videoHeight = mMediaPlayer!!.videoHeight
        val params =
            findViewById<CropFrameView>(R.id.cropFrameView).layoutParams as RelativeLayout.LayoutParams
        //最大尺寸
        val maxWidth = findViewById<CropFrameView>(R.id.cropFrameView).width
        val maxHeight = findViewById<CropFrameView>(R.id.cropFrameView).height
        //按比例求出另一边的长度
        val scale: Int
        if (videoWidth < videoHeight) {//以高为主，宽自动
            scale = if (videoHeight == 0) maxWidth else videoWidth * maxHeight / videoHeight
            params.width = scale
            params.height = maxHeight
        } else {//以宽为主，高自动
            scale = if (videoWidth == 0) maxHeight else videoHeight * maxWidth / videoWidth
            params.width = maxWidth
            params.height = scale
        }
    }

    //释放播放器
    private fun releasePlayer() {
        if (mMediaPlayer != null) {
            // Nulling the field after release lets the null checks in replay, play and the handler
            // skip a released player.
            mMediaPlayer!!.stop()
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }
    }

    //回到开头并暂停
    private fun replay() {
        if (mMediaPlayer != null) {
            // Runs from the completion listener, and swapping the icon back to the play image
            // keeps the button in step with the paused state.
            mMediaPlayer!!.seekTo(0)
            mMediaPlayer!!.pause()
            findViewById<ImageView>(R.id.iv_video_play).setImageResource(R.mipmap.icon_player_bf)
        }
    }

    //播放、暂停
    private fun play() {
        if (mMediaPlayer != null) {
            if (!mMediaPlayer!!.isPlaying) {
                mMediaPlayer!!.start()
                // The timer thread only posts message 1234, and the handler applies it on the main
                // thread. Views are updated once per second while playing. The timer of an earlier
                // play is cancelled first.
                mTimer?.cancel()
                mTimer = Timer()
                mTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        mHandler.sendEmptyMessage(1234)
                    }
                }, 0, 1000)
                findViewById<ImageView>(R.id.iv_video_play).setImageResource(R.mipmap.icon_player_zt)
            } else {
                // Pausing leaves the timer running, so each tick keeps refreshing the views with
                // the paused position until the next start replaces the timer.
                mMediaPlayer!!.pause()
                findViewById<ImageView>(R.id.iv_video_play).setImageResource(R.mipmap.icon_player_bf)
            }
        }
    }

    /**
     * The Handler is created while the activity is constructed on the main thread, so its callback
     * runs on the main looper. Returning false lets Handler.handleMessage run too, and that method
     * is empty here.
     */
    private val mHandler: Handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            // The null check drops ticks that arrive after releasePlayer has cleared the field.
            if (msg.what == 1234 && mMediaPlayer != null) {
                findViewById<TextView>(R.id.tv_video_curProcess).text =
                    TimeUtils.formatTime(mMediaPlayer!!.currentPosition)
                findViewById<SeekBar>(R.id.seekbar_control).progress =
                    mMediaPlayer!!.currentPosition
            }
            return false
        }
    })

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops further ticks before releasePlayer frees the player.
        mTimer?.cancel()
        releasePlayer()
    }

    override fun onViewClick(v: View?) {
        when (v!!.id) {
            R.id.btn_back_home -> {
                ActivityManager.go2Activity(this, MainActivity::class.java)
            }
            R.id.iv_video_play -> {
                play()
            }
            R.id.iv_fillScreen -> {
                switchFullScreen()
            }
            R.id.iv_back -> {
                finish()
            }
        }
    }

    /**
     * 全屏切换
     */
    private fun switchFullScreen() {
        // The video's shape decides which view is resized. Portrait videos (width < height) resize
        // the include_video_surface container, and the others resize cropFrameView. Entering and
        // leaving use the same test, so both touch the same view.
        val videoWidth = mMediaPlayer!!.videoWidth
        val videoHeight = mMediaPlayer!!.videoHeight
        if (isFullScreen) {
            isFullScreen = false
            //退出全屏
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT//竖屏
            // Leaving full screen takes 47 dp and 300 dp off the container's current measured
            // height, the same deductions as drawBitmap's starting box.
            if (videoWidth < videoHeight) {
                val params =
                    findViewById<View>(R.id.include_video_surface).layoutParams as RelativeLayout.LayoutParams
                //重新设置容器大小
                params.height =
                    findViewById<View>(R.id.include_video_surface).height - ScreenUtils.dp2px(47) - ScreenUtils.dp2px(
                        300
                    )
                findViewById<View>(R.id.include_video_surface).setBackgroundResource(com.welvobex.watermark.R.drawable.bg_black_7radius_shape)
                findViewById<View>(R.id.include_video_surface).layoutParams = params
            } else {
                val params =
                    findViewById<CropFrameView>(R.id.cropFrameView).layoutParams as RelativeLayout.LayoutParams
                //最大尺寸
                val maxWidth =
                    ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(13) - ScreenUtils.dp2px(13)
                params.width = maxWidth
                //按比例求出高度
                if (videoWidth != 0) {
                    // Example with a screen width of 1080 px and 1 dp = 3 px: the width is 1002,
                    // and a 1920x1080 video gets height 1080*1002/1920 = 563; a zero video width
                    // leaves the height as it was.
                    params.height = videoHeight * maxWidth / videoWidth
                }
                findViewById<CropFrameView>(R.id.cropFrameView).layoutParams = params
            }
            // The title bar and constraintLayout come back when leaving full screen and are hidden
            // again on entering it.
            findViewById<View>(R.id.include_title).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.VISIBLE
        } else {
            isFullScreen = true
            //横屏
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE//横屏
            // Entering full screen stretches the chosen view to the screen size that ScreenUtils
            // reports at that moment.
            if (videoWidth < videoHeight) {
                val params =
                    findViewById<View>(R.id.include_video_surface).layoutParams as RelativeLayout.LayoutParams
                //重新设置容器大小
                params.width = ScreenUtils.getScreenWidth()
                params.height = ScreenUtils.getScreenHeight()
                findViewById<View>(R.id.include_video_surface).setBackgroundResource(com.welvobex.watermark.R.drawable.bg_black_7radius_shape)
                findViewById<View>(R.id.include_video_surface).layoutParams = params
            } else {
                val params =
                    findViewById<CropFrameView>(R.id.cropFrameView).layoutParams as RelativeLayout.LayoutParams
                //重新设置容器大小
                params.width = ScreenUtils.getScreenWidth()
                params.height = ScreenUtils.getScreenHeight()
                findViewById<CropFrameView>(R.id.cropFrameView).layoutParams = params
            }
            findViewById<View>(R.id.include_title).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.GONE
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // In full screen, Back only leaves full screen and consumes the key; otherwise the default
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFullScreen) {
                switchFullScreen()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
