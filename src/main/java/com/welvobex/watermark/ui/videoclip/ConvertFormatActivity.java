/*
 * Lets the user preview a video and re-encode it as mp4, mkv or mov through FFmpeg. initData reads
 * the source path and function type and builds the format list, and init then reads both. The
 * surface callback creates a MediaPlayer; once it is prepared the controls are shown, and play
 * starts a timer whose ticks go to mHandler. Pressing convert first asks the server through
 * appStates, and only status 1 builds an FFmpeg command that writes to a new file. FFmpegHandler's
 * begin, progress and finish messages come back through the same mHandler, and on finish the
 * output is added to the media store and a result screen opens.
 */
package com.welvobex.watermark.ui.videoclip;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvobex.watermark.R;
import com.welvobex.watermark.ffmpeg.FFmpegHandler;
import com.welvobex.watermark.ffmpeg.FFmpegUtils;
import com.welvobex.watermark.network.https.HttpsManager;
import com.welvobex.watermark.network.listener.IDisponseDataListener;
import com.welvobex.watermark.ui.WebActivity;
import com.welvobex.watermark.ui.adapter.FormatAdapter;
import com.welvobex.watermark.ui.base.BaseActivity;
import com.welvobex.watermark.ui.model.AppStatesModel;
import com.welvobex.watermark.ui.model.FormatBean;
import com.welvobex.watermark.ui.widget.CropFrameView;
import com.welvobex.watermark.utils.ActivityManager;
import com.welvobex.watermark.utils.FileUtils;
import com.welvobex.watermark.utils.MD5Util;
import com.welvobex.watermark.utils.ScreenUtils;
import com.welvobex.watermark.utils.SharedPreferencesUtils;
import com.welvobex.watermark.utils.TimeUtils;
import com.welvobex.watermark.utils.Tools;
import com.hjun.lib_common_ui.recyclerview.listener.IOnItemClickListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;

/**
 * 格式转换
 **/
public class ConvertFormatActivity extends BaseActivity {
    /**
     * Sent with the status request and added to the purchase page query. The result screen is
     * always given 8 instead.
     */
    private int funType;
    private List<FormatBean> mList;
    private FFmpegHandler ffmpegHandler;
    /**
     * Output path of the latest conversion. convertFormat sets it, and the MSG_FINISH branch reads
     * it for the media store entry and the result screen.
     */
    private String targetPath;
    /**
     * Extension chosen in the list, "mp4" by default. It becomes the output file suffix and is
     * also passed on to the result screen.
     */
    private String formatStr;
    private String[] commandLine;
    /**
     * Source video path from the extras. It is used as the preview data source and as the FFmpeg
     * input.
     */
    private String filePath;

    /**
     * The starting intent must carry an extras bundle; getExtras gives null when there is none.
     * initFormatData runs here because init reads mList.get(0).
     */
    @Override
    public void initData() {
        Bundle bundle = getIntent().getExtras();
        filePath = bundle.getString("filePath");
        funType = bundle.getInt("funType");
        initFormatData();
    }

    /**
     * Exactly one entry starts selected, matching the default formatStr chosen in init. The list
     * click handler keeps the rule that only one entry is selected.
     */
    private void initFormatData() {
        mList = new ArrayList<>();
        mList.add(new FormatBean("mp4", true));
        mList.add(new FormatBean("mkv", false));
        mList.add(new FormatBean("mov", false));
    }

    private LinearLayout layoutProgress;
    private TextView txtProgress;

    /**
     * Depends on initData having filled mList and filePath. initControl must run before any
     * onPrepared callback, because that callback uses rlVideoControl, mIvPlay, mSeekBar and
     * mTvTotalTime.
     */
    @Override
    public void init() {
        super.init();
        ((TextView) getView(R.id.tv_title)).setText(getResources().getString(R.string.txt_clip_format_trans));
        layoutProgress = getView(R.id.layout_progress);
        txtProgress = getView(R.id.txt_progress);
        mTitleLayout = getView(R.id.rl_title);
        mContentLayout = getView(R.id.cl_videoHandleView);
        rlVideoLayout = getView(R.id.rl_videoview);
        cropFrameView = getView(R.id.surfaceview);
        setSurfaceViewCorner();
        setPlayCallback();

        TextView tv_convertFormat = getView(R.id.tv_format_curFormat);
        tv_convertFormat.setText("当前格式：" + Tools.getFormatName(filePath));
        mTvConvertFormat = getView(R.id.tv_format_convertFormat);
        formatStr = mList.get(0).getFormat();
        SpannableString msp = new SpannableString("转换格式：" + formatStr);
        // The span starts at 5, the length of the five-character prefix "转换格式：", so only the
        // format name is coloured. For "转换格式：mkv" the span covers indices 5 to 8.
        msp.setSpan(new ForegroundColorSpan(Color.parseColor("#30A0FF")), 5, msp.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvConvertFormat.setText(msp);

        initControl();
        RecyclerView recyclerView = getView(R.id.rv_formatlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final FormatAdapter mFormatAdapter = new FormatAdapter(this, R.layout.item_format, mList);
        recyclerView.setAdapter(mFormatAdapter);
        // Makes the clicked row the only selected entry and stores its format for the next
        // conversion. It then rebuilds the same coloured label and rebinds every row so the
        // selection marks refresh.
        mFormatAdapter.setOnItemClickListener(new IOnItemClickListener() {
            @Override
            public void onItemClick(@Nullable View itemView, @Nullable RecyclerView.ViewHolder viewHolder, int position) {
                formatStr = mList.get(position).getFormat();
                for (int i = 0; i < mList.size(); i++) {
                    FormatBean bean = mList.get(i);
                    if (position == i) {
                        bean.setSelected(true);
                    } else {
                        bean.setSelected(false);
                    }
                }

                SpannableString msp = new SpannableString("转换格式：" + formatStr);
                msp.setSpan(new ForegroundColorSpan(Color.parseColor("#30A0FF")), 5, msp.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTvConvertFormat.setText(msp);
                mFormatAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean onItemLongClick(@Nullable View itemView, @Nullable RecyclerView.ViewHolder viewHolder, int position) {
                return false;
            }
        });
        // FFmpeg reports to mHandler, the same Handler that gets the playback timer ticks, so both
        // kinds of message are handled in one switch.
        ffmpegHandler = new FFmpegHandler(mHandler);
        // Taps on these four views are sent to onViewClick.
        initViewsWithClick(R.id.iv_back, R.id.btn_format_convert, R.id.iv_play, R.id.iv_fillScreen);
    }


    private void setSurfaceViewCorner() {
        cropFrameView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                // The outline uses the view's own coordinates, so it starts at 0,0 and takes the
                // visible width and height from getGlobalVisibleRect, with corners rounded by 7dp.
                outline.setRoundRect(new Rect(0, 0, rect.right - rect.left -
                        0, rect.bottom - rect.top - 0), ScreenUtils.dp2px(7));
            }
        });
        // Without clipping to the outline, the rounded outline would not trim the drawn video.
        cropFrameView.setClipToOutline(true);
    }

    private RelativeLayout rlVideoControl;//控件区域
    private ImageView mIvPlay;
    private TextView mTvTotalTime;
    private TextView mTvProgress;
    private TextView mTvConvertFormat;
    private CropFrameView cropFrameView;
    private SeekBar mSeekBar;

    private void initControl() {
        rlVideoControl = getView(R.id.rl_video_control);
        mIvPlay = getView(R.id.iv_play);
        // Stays disabled until onPrepared enables it, so the button does nothing before the player
        // is ready.
        mIvPlay.setEnabled(false);
        mTvTotalTime = getView(R.id.tv_video_total_duration);
        mTvProgress = getView(R.id.tv_video_current_position);
        mSeekBar = getView(R.id.seekbar);
        // Progress is in milliseconds because onPrepared sets the maximum to the duration. Seeking
        // waits until the drag ends, and the timer tick moves the thumb by calling setProgress.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //当停止拖动时触发
                mMediaPlayer.seekTo(seekBar.getProgress());
            }
        });
    }

    //绑定Surface回调，创建后开始加载视频
    private void setPlayCallback() {
        // The player can draw only onto an existing surface, so playback setup waits for
        // surfaceCreated. surfaceChanged binds the current player to the holder again. Nothing is
        // released here; releasePlayer runs in doPlay and in onDestroy.
        cropFrameView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                doPlay(filePath, surfaceHolder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(surfaceHolder);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }
        });
    }

    /**
     * Returns without doing anything when there is no holder or path. Any earlier player is
     * stopped and released first, so a second surfaceCreated does not leave two players.
     */
    private void doPlay(String filePath, SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null || TextUtils.isEmpty(filePath)) {
            return;
        }
        releasePlayer();
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDisplay(surfaceHolder);
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.prepareAsync();
            setPrepareListener();
        } catch (IOException e) {
            // If setDataSource throws, the error is only printed. mMediaPlayer then exists but is
            // never prepared, so the controls stay hidden and the play button stays disabled.
            e.printStackTrace();
        }
    }

    private void setPrepareListener() {
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // start followed at once by pause leaves the player paused at the beginning.
                // play() then decides between start and pause by checking isPlaying.
                mMediaPlayer.start();
                mMediaPlayer.pause();
                rlVideoControl.setVisibility(View.VISIBLE);
                mIvPlay.setEnabled(true);
                // The duration in milliseconds sets both the seek bar maximum and the total-time
                // label.
                int duration = mediaPlayer.getDuration();
                mSeekBar.setMax(duration);
                mTvTotalTime.setText(TimeUtils.formatTime(duration));
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Rewinds to 0 and pauses, and the icon returns to the play image. The timer is
                // not cancelled, so later ticks show position 0.
                mediaPlayer.seekTo(0);
                mediaPlayer.pause();
                mIvPlay.setImageResource(R.mipmap.icon_player_bf);

            }
        });
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i1) {
                changeVideoSize();
            }
        });
    }

    /**
     * 调节视频控件大小
     */
    private void changeVideoSize() {
        // Fits the video's aspect ratio inside the surface's current size. A portrait video keeps
        // the surface height and narrows the width; any other video, square included, keeps the
        // width and sets the height. For a 1920x1080 video in a 1000x800 surface, 1000*1080/1920 =
        // 562 with integer division, giving 1000x562. A zero dimension leaves that side unchanged.
        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cropFrameView.getLayoutParams();
        int surfaceWidth = cropFrameView.getWidth();
        int surfaceHeight = cropFrameView.getHeight();
        if (videoWidth < videoHeight) {
            if (videoHeight != 0) {
                surfaceWidth = surfaceHeight * videoWidth / (videoHeight);
            }
        } else {
            if (videoWidth != 0) {
                surfaceHeight = surfaceWidth * videoHeight / (videoWidth);
            }
        }
        lp.width = surfaceWidth;
        lp.height = surfaceHeight;
        cropFrameView.setLayoutParams(lp);
    }


    private MediaPlayer mMediaPlayer;
    /**
     * Posts tick messages once playback has been started, and a new one replaces it on each start.
     * Pausing does not cancel it; onDestroy does.
     */
    private Timer mTimer;

    /**
     * Stops the player before releasing it and clears the field, so every other path that checks
     * for null then skips the player.
     */
    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Switches between playing and paused according to isPlaying and swaps the button between two
     * icon images. Pausing leaves the timer running, so ticks keep showing the same position.
     */
    private void play() {
        if (mMediaPlayer != null) {
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
                // Posts message 1234 every 1000 ms, starting at once, to refresh the time label
                // and the seek bar. The timer of an earlier play is cancelled first.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(1234);
                    }
                }, 0, 1000);
                mIvPlay.setImageResource(R.mipmap.icon_player_zt);
            } else {
                mMediaPlayer.pause();
                mIvPlay.setImageResource(R.mipmap.icon_player_bf);
            }
        }
    }

    private RelativeLayout mTitleLayout;//标题
    private ConstraintLayout mContentLayout;//操控区域
    /**
     * True while the landscape full-screen layout is shown. switchFullScreen flips it, and
     * onKeyDown checks it to turn Back into leaving full screen.
     */
    private boolean ISFULLSCREEN = false;//是否全屏
    private RelativeLayout rlVideoLayout;//视频区域

    @Override
    public void onViewClick(@Nullable View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_play:
                play();
                break;
            //转换
            case R.id.btn_format_convert:
                // Convert does not start FFmpeg directly; it waits for the server status reply in
                // appStates.
                appStates();
                break;
            case R.id.iv_fillScreen:
                //全屏/非全屏切换
                switchFullScreen();
                break;
            default:
                break;
        }
    }

    /**
     * 全屏/非全屏切换
     */
    private void switchFullScreen() {
        // Reads the video size from mMediaPlayer, so a player must exist. Entering full screen
        // asks for landscape, sizes the video area (portrait video) or the surface (landscape
        // video) to the screen, and hides the title and controls. Leaving reverses those steps.
        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();
        if (ISFULLSCREEN) {
            ISFULLSCREEN = false;
            //设置屏幕竖屏
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (videoWidth < videoHeight) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlVideoLayout.getLayoutParams();
                int surfaceHeight = rlVideoLayout.getHeight();

                // While full screen, this area was set to the screen height. Leaving takes 47dp
                // and 300dp off its current height.
                surfaceHeight = surfaceHeight - ScreenUtils.dp2px(47) - ScreenUtils.dp2px(300);
                lp.height = surfaceHeight;
                rlVideoLayout.setLayoutParams(lp);

            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cropFrameView.getLayoutParams();
                // The surface gets the screen width minus 13dp on each side, and the height
                // follows from the aspect ratio. With a 1080px screen, dp2px(13) = 39 and a
                // 1920x1080 video, the width is 1002 and the height is 1002*1080/1920 = 563.
                int surfaceWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(13) * 2;
                int surfaceHeight = lp.height;
                // When the video width is zero, the height already set is kept.
                if (videoWidth != 0) {
                    surfaceHeight = surfaceWidth * videoHeight / (videoWidth);
                }
                lp.width = surfaceWidth;
                lp.height = surfaceHeight;
                cropFrameView.setLayoutParams(lp);
            }
            mTitleLayout.setVisibility(View.VISIBLE);
            mContentLayout.setVisibility(View.VISIBLE);
        } else {
            ISFULLSCREEN = true;
            //设置屏幕横屏
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            //竖视频铺满视频区域，横视频铺满播放控件
            if (videoWidth < videoHeight) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlVideoLayout.getLayoutParams();
                int surfaceWidth = ScreenUtils.getScreenWidth();
                int surfaceHeight = ScreenUtils.getScreenHeight();
                lp.width = surfaceWidth;
                lp.height = surfaceHeight;
                rlVideoLayout.setLayoutParams(lp);
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cropFrameView.getLayoutParams();
                int surfaceWidth = ScreenUtils.getScreenWidth();
                int surfaceHeight = ScreenUtils.getScreenHeight();
                lp.width = surfaceWidth;
                lp.height = surfaceHeight;
                cropFrameView.setLayoutParams(lp);
            }
            mTitleLayout.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while full screen leaves full screen and consumes the key instead of closing the
        // screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && ISFULLSCREEN) {
            switchFullScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private void appStates() {
        // Status 1 converts, status 2 opens the purchase page, and statuses 3 and 4 only show a
        // toast, 4 using the server's message. Any other status does nothing.
        HttpsManager.appStates(funType, 4, new IDisponseDataListener() {
            @Override
            public void onSuccess(@Nullable Object response) {
                AppStatesModel appStatesModel = (AppStatesModel) response;
                int status = appStatesModel.getInfo().getStatus();
                if (status == 1) {
                    convertFormat();
                } else if (status == 2) {
                    Tools.showToast("非会员且无免费次数");
                    Bundle bundle = new Bundle();
                    // The token is sent only as its MD5 hash; the user id and funType go as plain
                    // query values.
                    bundle.putString("url", "https://m.watermark.example/video/purchase?appid=1&version_id=" +
                            "100&qd=xiaopi&user_id=" + SharedPreferencesUtils.getUserBean().getId() + "&mdtk=" +
                            MD5Util.string2MD5(SharedPreferencesUtils.getUserBean().getToken()) + "&from_fun=" + funType);
                    ActivityManager.go2Activity(ConvertFormatActivity.this, WebActivity.class, bundle);
                } else if (status == 3) {
                    Tools.showToast("未登录或token失效");
                } else if (status == 4) {
                    Tools.showToast(appStatesModel.getMsg());
                }
            }

            @Override
            public void onFailure(@Nullable Object reasonObj) {
                // A failure is only logged; the user gets no message and nothing is converted.
                Log.i("TAG", reasonObj.toString());
            }
        });

    }

    private void convertFormat() {
        // The output file is named "video_" plus the current time in milliseconds plus the chosen
        // extension, for example "video_<millis>.mkv" in the camera folder, so each conversion
        // writes to a new file.
        targetPath = FileUtils.getCAMERA_PATH() + "video_" + System.currentTimeMillis() + "." + formatStr;
        commandLine = FFmpegUtils.transformVideo(filePath, targetPath);
        // If no command is built, nothing runs and no progress appears.
        if (ffmpegHandler != null && commandLine != null) {
            ffmpegHandler.executeFFmpegCmd(commandLine);
        }
    }

    /**
     * Built with the no-argument Handler constructor while the activity is being created, so it is
     * tied to the main thread's looper. Timer ticks and FFmpeg messages are therefore handled on
     * the thread that may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the screen is closed, a late FFmpeg message touches no view and opens nothing.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case FFmpegHandler.MSG_BEGIN:
                    layoutProgress.setVisibility(View.VISIBLE);
                    break;
                case FFmpegHandler.MSG_PROGRESS:
                    // arg1 is shown as a percentage; for example, 42 shows "正在操作中42%". A value of
                    // 0 or below hides the text but keeps the progress layout visible.
                    int progress = msg.arg1;
                    if (progress > 0) {
                        txtProgress.setVisibility(View.VISIBLE);
                        txtProgress.setText(String.format(Locale.getDefault(), "正在操作中%d%%", progress));
                    } else {
                        txtProgress.setVisibility(View.INVISIBLE);
                    }
                    break;
                case FFmpegHandler.MSG_FINISH:
                    layoutProgress.setVisibility(View.GONE);
                    // The file is registered with the media store before the result screen opens.
                    // The result screen gets the output path, the format, the title and funType 8.
                    saveVideoPhoto();
                    Bundle bundle = new Bundle();
                    bundle.putString("filePath", targetPath);
                    bundle.putString("format", formatStr);
                    bundle.putString("title", getResources().getString(R.string.txt_clip_format_trans));
                    bundle.putInt("funType", 8);
                    ActivityManager.go2Activity(ConvertFormatActivity.this, SaveSuccActivity.class, bundle);
                    break;
                case 1234:
                    // The player may already be released when a tick arrives, so the null check
                    // skips the update.
                    if (mMediaPlayer != null) {
                        mTvProgress.setText(TimeUtils.formatTime(mMediaPlayer.getCurrentPosition()));
                        mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                    }
                    break;
            }
        }
    };

    /**
     * 更新视频，别的应用程序可以播放了
     */
    private void saveVideoPhoto() {
        //把文件插入到系统图库
        ContentResolver localContentResolver = getContentResolver();
        // targetPath must name the finished output. The same current time is used for the date
        // taken, modified and added values.
        File videoFile = new File(targetPath);
        ContentValues localContentValues = getVideoContentValues(videoFile,
                System.currentTimeMillis());
        try {
            Uri localUri = localContentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    localContentValues);
            //通知图库更新
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri));
        } catch (Exception e) {
            // When the media store refuses the insert, the scan broadcast carries the file's own file:// uri.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videoFile)));
            e.printStackTrace();
        }
    }

    private ContentValues getVideoContentValues(File paramFile, long paramLong) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("title", paramFile.getName());
        localContentValues.put("_display_name", paramFile.getName());
        localContentValues.put("mime_type", "video/*");
        localContentValues.put("datetaken", paramLong);
        localContentValues.put("date_modified", paramLong);
        localContentValues.put("date_added", paramLong);
        localContentValues.put(MediaStore.Video.Media.DATA, paramFile.getAbsolutePath());
        // The size is the byte count read at this moment, which is 0 if the file does not exist,
        // so the file should be complete before this runs.
        localContentValues.put(MediaStore.Video.Media.SIZE, paramFile.length());
        return localContentValues;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the player stops any playback. The timer is cancelled so no more ticks are
        // posted.
        releasePlayer();
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mHandler != null) {
            // Drops queued messages. Later ones are ignored by mHandler.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_convert_format;
    }
}
