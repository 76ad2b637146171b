/*
 * Plays a video from a URL handed in through the intent, with play/pause, a seek bar, time labels
 * and a full-screen toggle, and on save asks the server whether the user may download it. The url
 * from initData must be set before the surface exists, because surfaceCreated calls doPlay, which
 * builds a MediaPlayer and prepares it asynchronously. The prepared callback shows the controls
 * and enables the play button. From then on play() starts a Timer whose ticks go through mHandler
 * to refresh the labels. Saving runs appStates, whose status picks between download, the purchase
 * page or a toast, and onDestroy cancels the timer and releases the player.
 */
package com.welvobex.watermark.ui.videoclip

import android.content.pm.ActivityInfo
import android.graphics.Outline
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.RelativeLayout
import android.widget.SeekBar

import com.welvobex.watermark.R
import com.welvobex.watermark.listener.IOnDownloadListener
import com.welvobex.watermark.network.exception.OkHttpException
import com.welvobex.watermark.network.https.HttpsManager
import com.welvobex.watermark.network.listener.IDisponseDataListener
import com.welvobex.watermark.ui.WebActivity
import com.welvobex.watermark.ui.base.BaseActivity
import com.welvobex.watermark.ui.model.AppStatesModel
import com.welvobex.watermark.ui.widget.CropFrameView
import com.welvobex.watermark.utils.ActivityManager
import com.welvobex.watermark.utils.DownloadUtils
import com.welvobex.watermark.utils.MD5Util
import com.welvobex.watermark.utils.ScreenUtils
import com.welvobex.watermark.utils.SharedPreferencesUtils
import com.welvobex.watermark.utils.TimeUtils
import com.welvobex.watermark.utils.Tools

import kotlinx.android.synthetic.main.activity_preview.*

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * 视频解析页面
 */
class VideoExtractActivity : BaseActivity() {

    /**
     * Picks the branch switchFullScreen takes next, and lets onKeyDown use Back to leave full
     * screen instead of closing the page.
     */
    private var ISFULLSCREEN = false //true：全屏
    /**
     * Built anew in doPlay each time the surface is created and nulled by releasePlayer, so the
     * handler and play() check it before use.
     */
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * Replaced on every start in play(); pausing does not cancel it, so ticks keep posting the
     * paused position until the next start or onDestroy.
     */
    private var mTimer: Timer? = null
    private var url: String? = null
    /**
     * Root of external storage, used as the target directory in download().
     */
    private val PATH = Environment.getExternalStorageDirectory().absolutePath

    /**
     * Created while the activity is built on the main thread, so messages posted from the Timer
     * thread are handled where touching views is allowed.
     */
    private val mHandler = Handler(Handler.Callback { msg ->
        if (msg.what == 1234) {
            if (mMediaPlayer != null) {
                // Label and seek bar read the same position in milliseconds, which matches the
                // seek bar max set from the duration in onPrepared.
                tv_video_curProcess.text = TimeUtils.formatTime(mMediaPlayer!!.currentPosition)
                seekbar_control.progress = mMediaPlayer!!.currentPosition
            }
        }
        // Returning false marks the message as not handled, so Handler.handleMessage is still
        // called after this callback.
        false
    })

    override fun getLayoutResId(): Int {
        return R.layout.activity_preview
    }

    override fun initData() {
        // Throws if the intent has no extras; a missing "url" key only fails later, at url!! in
        // surfaceCreated.
        url = intent.extras!!.getString("url")
    }

    override fun init() {
        super.init()
        tv_title.text = resources.getString(R.string.txt_remove_watermark)
        setSurfaceViewCorner()
        // Registers the callback before the surface exists, so the first surfaceCreated starts
        // playback.
        setPlayCallback()
        initControl()
        initViewsWithClick(R.id.btn_save, R.id.iv_back, R.id.iv_video_play, R.id.iv_fillScreen)
    }

    /**
     * cropFrameView设置圆角
     */
    private fun setSurfaceViewCorner() {
        cropFrameView.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The outline is rebuilt from the view's current size, so the 7dp corners follow
                // the resizes made by changeVideoSize and switchFullScreen.
                outline.setRoundRect(0, 0, view.width, view.height, ScreenUtils.dp2px(7).toFloat())
            }
        }
        cropFrameView.clipToOutline = true
    }

    private fun initControl() {
        // Stays disabled until onPrepared, so play() cannot run on a player that is not prepared.
        iv_video_play.isEnabled = false
        seekbar_control.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Seeks only when the thumb is released, using the progress in milliseconds; moves
                // during the drag do not seek.
                mMediaPlayer!!.seekTo(seekBar.progress)
            }
        })
    }

    private fun setPlayCallback() {
        cropFrameView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                // Each creation of the surface runs doPlay again, which releases any old player,
                // so playback starts over from the beginning.
                doPlay(url!!, surfaceHolder)
            }

            override fun surfaceChanged(surfaceHolder: SurfaceHolder, i: Int, i1: Int, i2: Int) {

            }

            override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {

            }
        })
    }

    /**
     * 播放
     */
    private fun doPlay(filePath: String, surfaceHolder: SurfaceHolder?) {
        // On this early return no player exists, so the controls stay hidden and the play button
        // stays disabled.
        if (surfaceHolder == null || TextUtils.isEmpty(filePath)) {
            return
        }
        // 播放前先重置
        releasePlayer()
        try {
            // Listeners and display are attached before prepareAsync, so the prepared callback
            // cannot fire before it is set.
            mMediaPlayer = MediaPlayer()
            // 设置播放监听
            setPrepareListener()
            // 切入内容提供者：视频surfaceview
            mMediaPlayer!!.setDisplay(surfaceHolder)
            //把视频路径赋给媒体播放器
            mMediaPlayer!!.setDataSource(filePath)
            // 开始播放准备
            mMediaPlayer!!.prepareAsync()
        } catch (e: IOException) {
            // If setDataSource throws, prepareAsync is never reached, so the player is never
            // prepared and the play button stays disabled.
            e.printStackTrace()
        }

    }

    /***
     * 设置监听事件
     */
    private fun setPrepareListener() {
        if (null == mMediaPlayer) {
            return
        }
        // Start followed at once by pause leaves the player paused at position 0, so the first
        // press of play() takes the resume branch.
        mMediaPlayer!!.setOnPreparedListener(MediaPlayer.OnPreparedListener { mediaPlayer ->
            mMediaPlayer!!.start()
            mMediaPlayer!!.pause()
            include_video_control.visibility = View.VISIBLE
            iv_video_play.isEnabled = true
            //获取视频总时长
            val duration = mediaPlayer.duration
            // The max is set in milliseconds, so seek bar progress can go straight to seekTo.
            seekbar_control.max = duration
            tv_video_total.text = TimeUtils.formatTime(duration)
        })
        mMediaPlayer!!.setScreenOnWhilePlaying(true)
        // Rewinds to 0 and pauses instead of ending, so play() can start again without preparing
        // anew; the timer is not cancelled here.
        mMediaPlayer!!.setOnCompletionListener(MediaPlayer.OnCompletionListener { mediaPlayer -> //设置重新播放，不退出播放器
            mediaPlayer.seekTo(0)
            mediaPlayer.pause()
            iv_video_play.setImageResource(R.mipmap.icon_player_bf)
        })

        // Resizes the surface whenever the player reports a video size.
        mMediaPlayer!!.setOnVideoSizeChangedListener({ mp, width, height -> changeVideoSize() })
    }

    /**
     * Keeps one side of the current surface and derives the other from the video ratio, e.g. a
     * 720x1280 video in an 800 px tall surface gives width 800*720/1280 = 450, and a 1920x1080
     * video in a 1000 px wide one gives height 1000*1080/1920 = 562 by integer division.
     */
    private fun changeVideoSize() {
        val videoWidth = mMediaPlayer!!.videoWidth
        val videoHeight = mMediaPlayer!!.videoHeight
        val surfaceViewParams = cropFrameView.layoutParams as RelativeLayout.LayoutParams
        val surfaceParentParams = include_video_surface.layoutParams as RelativeLayout.LayoutParams
        var surfaceViewWidth = cropFrameView.width//确定宽度
        var surfaceViewHeight = cropFrameView.height
        if (videoWidth < videoHeight) {
            //竖屏视频
            if (videoHeight != 0) {
                surfaceViewWidth = surfaceViewHeight * videoWidth / videoHeight
            }
            // Only portrait videos drop the parent background; landscape ones keep it.
            include_video_surface.background = null
        } else {
            //横屏视频
            if (videoWidth != 0) {
                surfaceViewHeight = surfaceViewWidth * videoHeight / videoWidth
            }
        }

        surfaceViewParams.width = surfaceViewWidth
        surfaceViewParams.height = surfaceViewHeight
        // Gives the parent 13dp side and 23dp top and bottom margins, the same 13dp that
        // switchFullScreen subtracts from the screen width.
        surfaceParentParams.setMargins(
            ScreenUtils.dp2px(13), ScreenUtils.dp2px(23),
            ScreenUtils.dp2px(13), ScreenUtils.dp2px(23)
        )
        include_video_surface.layoutParams = surfaceParentParams
    }

    /**
     * 重置
     */
    private fun releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.stop()
            mMediaPlayer!!.release()
            // Nulling lets the handler, play() and the next doPlay see that no player exists.
            mMediaPlayer = null
        }
    }

    /**
     * 请求接口数据
     */
    private fun appStates() {
        // The loading view stays up until one of the two callbacks dismisses it.
        showLoading()
        HttpsManager.appStates(1, 4, object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {
                dimissLoading()
                val appStatesModel = resultObj as AppStatesModel
                val bean = appStatesModel.info
                // Status 1 downloads, 2 opens the purchase page in WebActivity, 3 and 4 show a
                // toast, and any other value does nothing.
                when (bean!!.status) {
                    1// 可以下载
                    -> download()

                    2// 非会员且无免费次数
                    -> {
                        Tools.showToast("非会员且无免费次数")
                        val bundle = Bundle()
                        // The user id goes into the query as it is, but the token is sent only as
                        // its MD5 from MD5Util.
                        bundle.putString("url", "https://m.purchase.example/video/purchase?appid=1&version_id=100&qd=xiaopi&user_id=" + SharedPreferencesUtils.getUserBean().id + "&mdtk=" + MD5Util.string2MD5(SharedPreferencesUtils.getUserBean().token) + "&from_fun=1")
                        ActivityManager.go2Activity(this@VideoExtractActivity, WebActivity::class.java, bundle)
                    }

                    3// 未登录或token失效
                    -> Tools.showToast("未登录或token失效")
                    4
                    -> Tools.showToast(appStatesModel.msg)
                    else -> {
                    }
                }
            }

            override fun onFailure(reasonObj: Any?) {
                Log.i("TAG", reasonObj.toString())
                dimissLoading()
                Tools.showToast((reasonObj as OkHttpException).msg.toString())
            }
        })
    }

    /**
     * 保存视频下载到本地
     */
    private fun download() {
        // Fetches the same url that is playing into PATH; progress is ignored, and on success the
        // saved path is passed to SaveSuccActivity with the page title and funType 1.
        DownloadUtils.getInstance().download(url!!, PATH, object : IOnDownloadListener {
            override fun onDownloading(progress: Int) {

            }

            override fun onDownloadSuccess(path: String?) {
                val bundle = Bundle()
                bundle.putString("title", tv_title.text.toString())
                bundle.putString("filePath", path)
                bundle.putInt("funType", 1)//去水印
                ActivityManager.go2Activity(this@VideoExtractActivity, SaveSuccActivity::class.java, bundle)
            }

            override fun onDownloadFailed() {
                Tools.showToast("下载失败")
            }
        })
    }

    override fun onViewClick(view: View?) {
        // Handles only the four ids registered in init.
        when (view!!.id) {
            R.id.iv_back -> finish()
            R.id.btn_save -> appStates()
            R.id.iv_video_play -> play()
            R.id.iv_fillScreen -> switchFullScreen()
        }
    }

    private fun play() {
        if (mMediaPlayer != null) {
            // Starting also restarts the ticker; pausing only swaps the icon and leaves the timer
            // running.
            if (!mMediaPlayer!!.isPlaying) {//暂停状态下
                mMediaPlayer!!.start()
                // Posts a tick at once and then every 1000 ms to refresh the time label and seek
                // bar. The timer of an earlier play is cancelled first.
                mTimer?.cancel()
                mTimer = Timer()
                mTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        mHandler.sendEmptyMessage(1234)
                    }
                }, 0, 1000)//timerDelay延时多少时间后开始执行，毫秒；timerPeriod每隔多少时间，毫秒；
                // The completion listener sets the same image as the pause branch, so the icon
                // matches the player after playback ends.
                iv_video_play.setImageResource(R.mipmap.icon_player_zt)
            } else {//播放状态
                mMediaPlayer!!.pause()
                iv_video_play.setImageResource(R.mipmap.icon_player_bf)
            }
        }
    }

    /**
     * 全屏/非全屏切换
     */
    private fun switchFullScreen() {
        // Reads the video size first, since both directions branch on portrait versus landscape.
        val videoWidth = mMediaPlayer!!.videoWidth
        val videoHeight = mMediaPlayer!!.videoHeight
        if (ISFULLSCREEN) {//退全屏
            ISFULLSCREEN = false
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            if (videoWidth < videoHeight) {
                //竖屏视频
                val surfaceParentParams = include_video_surface.layoutParams as RelativeLayout.LayoutParams
                // Shrinks the parent by 47dp plus 300dp, e.g. 2000 px at 3x density becomes 2000 -
                // 141 - 900 = 959 px.
                val surfaceParentHeight = include_video_surface.height - ScreenUtils.dp2px(47) - ScreenUtils.dp2px(300)
                surfaceParentParams.height = surfaceParentHeight
                include_video_surface.background = null
                include_video_surface.layoutParams = surfaceParentParams
            } else {
                //横屏视频
                val surfaceViewParams = cropFrameView.layoutParams as RelativeLayout.LayoutParams
                // Screen width less 13dp on each side, e.g. 1080 - 78 = 1002 px at 3x, and a
                // 1920x1080 video then gets height 1002*1080/1920 = 563.
                val surfaceViewWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(13) * 2
                surfaceViewParams.width = surfaceViewWidth
                if (videoWidth != 0) {
                    val surfaceViewHeight = surfaceViewWidth * videoHeight / videoWidth
                    surfaceViewParams.height = surfaceViewHeight
                }
                cropFrameView.layoutParams = surfaceViewParams
            }
            //显示标题和保存按钮
            include_title.visibility = View.VISIBLE
            btn_save.visibility = View.VISIBLE
        } else {//进全屏
            ISFULLSCREEN = true
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            // A portrait video makes the parent fill the screen on a black rounded background; a
            // landscape video stretches the surface itself to the screen size.
            if (videoWidth < videoHeight) {
                //竖屏视频
                val surfaceParentParams = include_video_surface.layoutParams as RelativeLayout.LayoutParams
                surfaceParentParams.width = ScreenUtils.getScreenWidth()
                surfaceParentParams.height = ScreenUtils.getScreenHeight()
                include_video_surface.setBackgroundResource(R.drawable.bg_black_7radius_shape)
                include_video_surface.layoutParams = surfaceParentParams
            } else {
                //横屏视频
                val surfaceViewParams = cropFrameView.layoutParams as RelativeLayout.LayoutParams
                surfaceViewParams.width = ScreenUtils.getScreenWidth()
                surfaceViewParams.height = ScreenUtils.getScreenHeight()
                cropFrameView.layoutParams = surfaceViewParams
            }
            //隐藏标题和保存按钮
            include_title.visibility = View.GONE
            btn_save.visibility = View.GONE
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // In full screen, Back restores the normal layout and is consumed; otherwise it goes to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && ISFULLSCREEN) {
            switchFullScreen()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops new ticks; any message already queued still runs the handler, which
        // finds the player null after releasePlayer and skips the update.
        mTimer?.cancel()
        releasePlayer()
    }
}
