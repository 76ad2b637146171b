/*
 * Hosts one video editing screen where the funType extra picks the job: remove a watermark region,
 * crop, trim by time, mirror or change speed. The result is handed to FFmpegHandler as a command.
 * The video plays through a MediaPlayer drawn on cropFrameView's surface. surfaceCreated starts
 * preparation, and onPrepared sizes the seek bars, builds the range bar and starts thumbnail
 * extraction for the preview strip. The range bar and the strip's scroll offset together set
 * mLeftProgressPos and mRightProgressPos in milliseconds, which drive seeking, the blue marker
 * animation and the trim times. The operate button builds commandLine and targetPath, and mHandler
 * turns FFmpegHandler's begin, progress and finish messages into UI changes, opening
 * PreviewActivity on finish.
 */
package com.welvobex.watermark.ui.videoclip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvobex.watermark.R;
import com.welvobex.watermark.ffmpeg.FFmpegHandler;
import com.welvobex.watermark.ffmpeg.FFmpegUtils;
import com.welvobex.watermark.listener.ISingleCallback;
import com.welvobex.watermark.thread.UiThreadExecutor;
import com.welvobex.watermark.ui.adapter.VideoClipAdapter;
import com.welvobex.watermark.ui.base.BaseActivity;
import com.welvobex.watermark.ui.dialog.LayerDialog;
import com.welvobex.watermark.ui.widget.CropFrameView;
import com.welvobex.watermark.ui.widget.RangeSeekBarView;
import com.welvobex.watermark.ui.widget.SpacesItemDecoration;
import com.welvobex.watermark.ui.widget.TunerView;
import com.welvobex.watermark.utils.ActivityManager;
import com.welvobex.watermark.utils.FileUtil;
import com.welvobex.watermark.utils.FileUtils;
import com.welvobex.watermark.utils.ScreenUtils;
import com.welvobex.watermark.utils.SharedPreferencesUtils;
import com.welvobex.watermark.utils.ThreadPoolUtil;
import com.welvobex.watermark.utils.TimeUtils;
import com.welvobex.watermark.utils.Tools;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;

/**
 * Editing state lives in fields shared by the player callbacks, the range bar listener, the scroll
 * listener and the click handler. The thumbnail callback and the TimerTask do not touch views
 * themselves; they post their UI work through UiThreadExecutor and mHandler.
 */
public class ProcessActivity extends BaseActivity {

    private FFmpegHandler ffmpegHandler;

    /**
     * filePath is the source video from the intent. targetPath is set by whichever builder ran
     * last and is the output path sent to PreviewActivity on MSG_FINISH.
     */
    private String filePath, targetPath;
    /**
     * Selects the operation: 2 removes a watermark, 4 crops, 5 trims by time, 6 mirrors and 7
     * changes speed; any other value builds no command of its own.
     */
    private int funType;
    /**
     * Rebuilt on each operate click, right before it is passed to ffmpegHandler.
     */
    private String[] commandLine;
    /**
     * Picks vertical over horizontal mirroring; it starts false, so horizontal is used until a
     * mirror option is tapped.
     */
    private boolean isVertical;

    private TextView mTvTitle;
    private LinearLayout mSeekBarLayout;
    private ImageView mBlueProcessIcon, mIvPlay,mIvHorizontal,mIvVertical, mIvVideoPlay;
    private TextView mTvTotalTime, mTvProgress,mTvClipTime,mTvHorizontal,mTvVertical;

    private RecyclerView mRvPreview;
    private TextView txtProgress, mTvVideoCurProcess, mTvVideoTotal;
    private Button mBtnWatermark;
    private RadioGroup rgClip;
    private RelativeLayout rlSpeed,rlVertical,rlHorizontal;
    private LinearLayout llMirror;
    private LinearLayout layoutProgress, llVideoBottom;
    private RelativeLayout mTitleLayout, rlVideoControl, rlVideoLayout;
    private CropFrameView cropFrameView;
    /**
     * Toggled only by switchFullScreen; it also decides whether Back leaves fullscreen or closes
     * the screen.
     */
    private boolean ISFULLSCREEN;//是否是全屏
    private SeekBar mSeekBar;
    private RangeSeekBarView mRangeSeekBarView;

    /**
     * Passed to the range bar once, when it is created; only the funType 5 branch of init sets it
     * to false.
     */
    private boolean isTouchDown = true;
    /**
     * Selected range ends in video milliseconds, already shifted by scrollPos, so they point into
     * the whole video rather than into the visible part of the strip.
     */
    private long mLeftProgressPos, mRightProgressPos;
    /**
     * Where the blue marker animation starts. It is reset to mLeftProgressPos whenever the range
     * or the scroll changes, and when playback reaches the right end.
     */
    private long mRedProgressBarPos = 0;
    /**
     * Milliseconds of video scrolled past on the thumbnail strip, added to the range bar's own
     * values.
     */
    private long scrollPos = 0;

    /**
     * Pixel width that initRangeSeekBarView maps onto the video's duration to get both scale
     * factors.
     */
    private int mMaxWidth = ThreadPoolUtil.VIDEO_FRAMES_WIDTH;

    private MediaPlayer mMediaPlayer;
    private Timer mTimer;
    private Handler mAnimationHandler = new Handler();
    private ValueAnimator mRedProgressAnimator;
    /**
     * Playback rate chosen on the TunerView and used only by speedVideo; it stays 1.0f until the
     * tuner reports a value.
     */
    private float speed = 1.0f;

    /**
     * View pixels per video pixel on each axis. changeVideoSize sets them, and clipVideo and
     * removeVideoWaterMark divide them out.
     */
    private float scaleWidth, scaleHeight;

    /**
     * Runs on the main thread and receives both FFmpegHandler's status messages and the playback
     * timer's what 1234 ticks.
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
                case FFmpegHandler.MSG_PROGRESS:
                    int progress = msg.arg1;
                    // A progress of zero or less hides the percentage text instead of showing 0%.
                    if (progress > 0) {
                        txtProgress.setVisibility(View.VISIBLE);
                        txtProgress.setText(String.format(Locale.getDefault(), "正在操作中%d%%", progress));
                    } else {
                        txtProgress.setVisibility(View.INVISIBLE);
                    }
                    break;
                case FFmpegHandler.MSG_FINISH:
                    layoutProgress.setVisibility(View.GONE);
                    mBtnWatermark.setEnabled(true);
                    // The preview receives the output path, the title shown on this screen and
                    // funType.
                    Bundle bundle = new Bundle();
                    bundle.putString("filePath", targetPath);
                    bundle.putString("title", mTvTitle.getText().toString());
                    bundle.putInt("funType", funType);
                    ActivityManager.go2Activity(ProcessActivity.this, PreviewActivity.class, bundle);
                    break;
                // Sent once per second by the TimerTask in play; copies the player position into
                // both current-time labels and the seek bar.
                case 1234:
                    if (mMediaPlayer != null) {
                        mTvProgress.setText(TimeUtils.formatTime(mMediaPlayer.getCurrentPosition()));
                        mTvVideoCurProcess.setText(TimeUtils.formatTime(mMediaPlayer.getCurrentPosition()));
                        mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                    }
                    break;
                case FFmpegHandler.MSG_BEGIN:
                    layoutProgress.setVisibility(View.VISIBLE);
                    mBtnWatermark.setEnabled(false);
                    break;
            }

        }
    };

    @Override
    public int getLayoutResId() {
        return R.layout.activity_process;
    }

    /**
     * Reads filePath and funType from the intent extras; init branches on funType, so it relies on
     * this having run first.
     */
    @Override
    public void initData() {
        Bundle bundle = this.getIntent().getExtras();
        filePath = bundle.getString("filePath");
        funType = bundle.getInt("funType");

        boolean hasLayer = SharedPreferencesUtils.getHasLayer();

        // The layer dialog is shown only for watermark removal and cropping, and only while the
        // stored flag from SharedPreferencesUtils is false.
        if ((funType == 2 || funType == 4) && !hasLayer) {
            showLayer();
        }
    }

    private void showLayer() {
        LayerDialog dialog = new LayerDialog(this);
        dialog.setType(funType);
        dialog.show();
    }

    /**
     * Binds views, then shapes the screen for funType: title and button text, which option panels
     * are shown and which listeners are set.
     */
    @Override
    public void init() {
        super.init();
        mTvTitle = getView(R.id.tv_custom_title);
        layoutProgress = getView(R.id.layout_progress);
        txtProgress = getView(R.id.txt_progress);

        mTitleLayout = getView(R.id.rl_toolbar);
        llVideoBottom = getView(R.id.ll_video_bottom);
        rlVideoControl = getView(R.id.rl_video_control);
        rlVideoLayout = getView(R.id.rl_video_layout);
        cropFrameView = getView(R.id.cropView);
        setSurfaceViewCorner();//设置圆角

        mSeekBarLayout = getView(R.id.seekBarLayout);
        mBlueProcessIcon = getView(R.id.positionIcon);
        mBtnWatermark = getView(R.id.btn_operate);

        // Registers the surface callback now; playback starts only once the surface exists, in
        // surfaceCreated.
        setPlayCallback();
        rgClip = getView(R.id.rg_clip);
        rlSpeed = getView(R.id.rl_speed);
        llMirror = getView(R.id.ll_mirror);
        mTvClipTime = getView(R.id.tv_video_clipTime);

        if (funType == 2) {//去视频水印
            mTvTitle.setText(getResources().getString(R.string.txt_clip_remove_watermark));
            mBtnWatermark.setText(getResources().getString(R.string.txt_clip_remove_watermark));
            rgClip.setVisibility(View.GONE);
            cropFrameView.setCropFrameShow(true);
        } else if (funType == 4) {//视频裁剪
            mTvTitle.setText(getResources().getString(R.string.txt_clip_video_clip));
            mBtnWatermark.setText(getResources().getString(R.string.txt_cut_opera));
            rgClip.setVisibility(View.VISIBLE);
            cropFrameView.setCropFrameShow(true);
            // Each option passes a dp width and height whose ratio matches its id. 1:1 passes 100
            // by 100, 4:3 passes 120 by 90, 16:9 passes 160 by 90, and 3:4 and 9:16 pass the
            // reversed pairs; free passes 50 by 50.
            rgClip.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    switch (radioGroup.getCheckedRadioButtonId()) {
                        case R.id.rb_11:
                            cropFrameView.setAspectRatio(ScreenUtils.dp2px(100), ScreenUtils.dp2px(100));
                            break;
                        case R.id.rb_free:
                            cropFrameView.setAspectRatio(ScreenUtils.dp2px(50), ScreenUtils.dp2px(50));
                            break;
                        case R.id.rb_43:
                            cropFrameView.setAspectRatio(ScreenUtils.dp2px(120), ScreenUtils.dp2px(90));

                            break;
                        case R.id.rb_169:
                            cropFrameView.setAspectRatio(ScreenUtils.dp2px(160), ScreenUtils.dp2px(90));
                            break;
                        case R.id.rb_34:
                            cropFrameView.setAspectRatio(ScreenUtils.dp2px(90), ScreenUtils.dp2px(120));
                            break;
                        case R.id.rb_916:
                            cropFrameView.setAspectRatio(ScreenUtils.dp2px(90), ScreenUtils.dp2px(160));

                            break;
                    }
                }
            });

        } else if (funType == 5) {//视频时长剪辑
            mTvTitle.setText(getResources().getString(R.string.txt_clip_length_clip));
            mBtnWatermark.setText(getResources().getString(R.string.txt_clip_opera));
            llMirror.setVisibility(View.GONE);
            rlSpeed.setVisibility(View.GONE);
            mTvClipTime.setVisibility(View.VISIBLE);
            // For length trimming the range bar is later created with touch-down set to false.
            isTouchDown = false;
        } else if (funType == 6) {//画面镜像
            mTvTitle.setText(getResources().getString(R.string.txt_clip_video_mirror));
            mBtnWatermark.setText(getResources().getString(R.string.txt_mirror_opera));

            llMirror.setVisibility(View.VISIBLE);
            rlSpeed.setVisibility(View.GONE);

            // The mirror option views are looked up only here, so the two mirror cases in
            // onViewClick rely on funType being 6.
            rlHorizontal = getView(R.id.rl_mirror_horizontal);
            rlVertical = getView(R.id.rl_mirror_vertical);
            mIvHorizontal = getView(R.id.iv_mirror_horizontal);
            mIvVertical = getView(R.id.iv_mirror_vertical);
            mTvHorizontal = getView(R.id.tv_mirror_horizontal);
            mTvVertical = getView(R.id.tv_mirror_vertical);

        } else if (funType == 7) {// 变速
            mTvTitle.setText(getResources().getString(R.string.txt_clip_change_video_speed));
            mBtnWatermark.setText(getResources().getString(R.string.txt_speed_opera));
            rlSpeed.setVisibility(View.VISIBLE);
            llMirror.setVisibility(View.GONE);

            TunerView tunerView = getView(R.id.tunerView);
            // The tuner only stores the chosen value; nothing is applied to the playing video.
            tunerView.setListener(new TunerView.tunerViewListener() {
                @Override
                public void listener(float p) {
                    speed = p;
                }
            });
        }

        // Both play buttons share one case in onViewClick, and so do both fullscreen buttons.
        initViewsWithClick(R.id.btn_operate, R.id.iv_process_play, R.id.iv_process_fillScreen, R.id.iv_back, R.id.rl_mirror_horizontal,
                R.id.rl_mirror_vertical,R.id.iv_video_play,R.id.iv_fillScreen);

        // FFmpegHandler is given mHandler, which receives its begin, progress and finish messages.
        ffmpegHandler = new FFmpegHandler(mHandler);
        mTvTotalTime = getView(R.id.tv_process_totalTime);
        mTvProgress = getView(R.id.tv_process_progress);
        mIvPlay = getView(R.id.iv_process_play);

        mIvVideoPlay = getView(R.id.iv_video_play);
        mTvVideoTotal = getView(R.id.tv_video_total);
        mTvVideoCurProcess = getView(R.id.tv_video_curProcess);

        mSeekBar = getView(R.id.seekbar);
        // Only releasing the thumb seeks the player, so dragging does not seek on every progress
        // change.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }
        });

        // Horizontal strip of thumbnails; mOnScrollListener reads its scroll offset to shift the
        // selected range.
        mRvPreview = getView(R.id.rv_preview);
        mRvPreview.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mVideoClipAdapter = new VideoClipAdapter(this);
        mRvPreview.setAdapter(mVideoClipAdapter);
        mRvPreview.addOnScrollListener(mOnScrollListener);
    }
    /**
     * Clips the crop view to 7 dp rounded corners. The rectangle starts at 0,0 in view coordinates
     * and takes the width and height of the view's globally visible part.
     */
    private void setSurfaceViewCorner() {
        cropFrameView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                int leftMargin = 0;
                int topMargin = 0;
                Rect selfRect = new Rect(leftMargin, topMargin,
                        rect.right - rect.left - leftMargin, rect.bottom - rect.top - topMargin);
                outline.setRoundRect(selfRect, ScreenUtils.dp2px(7));
            }
        });

        cropFrameView.setClipToOutline(true);
    }

    private float mAverageMsPx;
    private float averagePxMs;

    /**
     * Creates the range bar once, on the first prepare, and sets the two scale factors that
     * convert between strip pixels and video milliseconds.
     */
    private void initRangeSeekBarView(int mDuration) {
        if (mRangeSeekBarView != null) {
            return;
        }
        mLeftProgressPos = 0;
        mRightProgressPos = mDuration;

        // Gives one thumbnail per whole second: duration / 10000 * 10 equals duration / 1000,
        // truncated by the cast, so 25,400 ms gives 2.54 * 10 = 25.
        mThumbsTotalCount = (int) ((mDuration * 1.0f / (10 * 1000f)) * 10f);
        // mMaxWidth / 10 is integer division; with a width of 1000 and the 25 thumbnails above,
        // this is 100 * 25 = 2500.
        int extraThumbsTotalCount = mMaxWidth / 10 * mThumbsTotalCount;

        mRangeSeekBarView = new RangeSeekBarView(this, mLeftProgressPos, mRightProgressPos);
        mRangeSeekBarView.setSelectedMinValue(mLeftProgressPos);
        mRangeSeekBarView.setSelectedMaxValue(mRightProgressPos);
        setStartEndTime(mLeftProgressPos, mRightProgressPos);

        // The bar is given a 3000 ms minimum for the selection.
        mRangeSeekBarView.setMinShootTime(3 * 1000L);
        mRangeSeekBarView.setNotifyWhileDragging(true);
        mRangeSeekBarView.setTouchDown(isTouchDown);
        mRangeSeekBarView.setOnRangeSeekBarChangeListener(mOnRangeSeekBarChangeListener);

        // Adding the bar to mSeekBarLayout makes it visible; the early return at the top keeps a
        // second prepare from adding another one.
        mSeekBarLayout.addView(mRangeSeekBarView);

        // Milliseconds per strip pixel, 25,400 / 2500 ≈ 10.16 in the example; the scroll listener
        // uses it to turn scrolled pixels into scrollPos.
        mAverageMsPx = mDuration * 1.0f / extraThumbsTotalCount * 1.0f;

        // Pixels per millisecond over the full range, 1000 / 25,400 ≈ 0.039 in the example; it
        // places and moves the blue marker.
        averagePxMs = (mMaxWidth * 1.0f / (mRightProgressPos - mLeftProgressPos));
    }

    /**
     * Selection ends as returned by TimeUtils.returnSeconde for the formatted times; cutVideo
     * passes mStartTime and the difference mEndTime - mStartTime.
     */
    private int mStartTime, mEndTime;

    //设置起始结束时间
    private void setStartEndTime(long mLeftProgressPos, long mRightProgressPos) {
        String formatStartTime = TimeUtils.formatTime(mLeftProgressPos);
        // The command values come from the formatted string, so they keep only the precision that
        // formatTime keeps.
        mStartTime = TimeUtils.returnSeconde(formatStartTime);

        String formatEndTime = TimeUtils.formatTime(mRightProgressPos);
        mEndTime = TimeUtils.returnSeconde(formatEndTime);

        // Both pairs of start and end labels are kept in step, and mTvClipTime shows the selected
        // length.
        mTvProgress.setText(formatStartTime);
        mTvTotalTime.setText(formatEndTime);
        mTvVideoCurProcess.setText(formatStartTime);
        mTvVideoTotal.setText(formatEndTime);

        mTvClipTime.setText(TimeUtils.formatTime(mRightProgressPos - mLeftProgressPos));
    }

    private int mThumbsTotalCount;
    private VideoClipAdapter mVideoClipAdapter;

    //开始生成缩略图
    private void startShootVideoThumbs(final Context context, final Uri videoUri, int totalThumbsCount, long startPosition,
                                       long endPosition) {
        // Each bitmap from ThreadPoolUtil's callback is handed to UiThreadExecutor with no delay
        // before being added to the adapter; null bitmaps are skipped.
        ThreadPoolUtil.shootVideoThumbInBackground(context, videoUri, totalThumbsCount, startPosition, endPosition, new ISingleCallback<Bitmap, Integer>() {
            @Override
            public void onSingleCallback(final Bitmap bitmap, Integer interval) {
                if (bitmap != null) {
                    UiThreadExecutor.runTask("", new Runnable() {
                        @Override
                        public void run() {
                            mVideoClipAdapter.addBitmaps(bitmap);
                        }
                    }, 0L);
                }
            }
        });
    }

    /**
     * Converts bar values to video time by adding scrollPos, so the range follows both thumb drags
     * and strip scrolling.
     */
    private RangeSeekBarView.OnRangeSeekBarChangeListener mOnRangeSeekBarChangeListener = new RangeSeekBarView.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBarView bar, long minValue, long maxValue, int action, boolean isMin,
                                                RangeSeekBarView.Thumb pressedThumb) {
            mLeftProgressPos = minValue + scrollPos;
            mRedProgressBarPos = mLeftProgressPos;
            mRightProgressPos = maxValue + scrollPos;
            // While a thumb is down or moving, the player shows the frame under that thumb; on
            // release it returns to the left end, where play resumes.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    seekTo((int) (pressedThumb == RangeSeekBarView.Thumb.MIN ? mLeftProgressPos : mRightProgressPos));
                    break;
                case MotionEvent.ACTION_UP:
                    seekTo((int) mLeftProgressPos);
                    break;
                default:
                    break;
            }
            setStartEndTime(mLeftProgressPos, mRightProgressPos);
        }
    };

    /**
     * Strip offset last used to update the range; new offsets are compared against it using
     * mScaledTouchSlop.
     */
    private int lastScrollX;
    private int mScaledTouchSlop;
    private boolean isOverScaledTouchSlop;

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {


        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int scrollX = calcScrollXDistance();
            // Moves smaller than mScaledTouchSlop from the last handled offset are ignored, and
            // lastScrollX is left unchanged so small moves add up until they pass the slop.
            if (Math.abs(lastScrollX - scrollX) < mScaledTouchSlop) {
                isOverScaledTouchSlop = false;
                return;
            }
            isOverScaledTouchSlop = true;
            //初始状态：列表左侧留有 RECYCLER_VIEW_PADDING 的空白
            if (scrollX == -ThreadPoolUtil.RECYCLER_VIEW_PADDING) {
                // At the rest position no video has been scrolled past.
                scrollPos = 0;
            } else {
                // The marker is hidden while scrolling; playingAnimation shows it again.
                mBlueProcessIcon.setVisibility(View.GONE);
                // Adding the padding makes the rest offset map to 0. For items 100 px wide with
                // item 2 first visible at left -30, scrollX is 230 and scrollPos = mAverageMsPx *
                // (padding + 230).
                scrollPos = (long) (mAverageMsPx * (ThreadPoolUtil.RECYCLER_VIEW_PADDING + scrollX));
                mLeftProgressPos = mRangeSeekBarView.getSelectedMinValue() + scrollPos;
                mRightProgressPos = mRangeSeekBarView.getSelectedMaxValue() + scrollPos;
                mRedProgressBarPos = mLeftProgressPos;
                // Seeks to the new left end so the preview frame follows the scroll.
                seekTo(mLeftProgressPos);
                setStartEndTime(mLeftProgressPos, mRightProgressPos);
            }
            lastScrollX = scrollX;
        }
    };

    //滚动到指定位置
    private void seekTo(long mLeftProgressPos) {
        mMediaPlayer.seekTo((int) mLeftProgressPos);
    }

    // 水平滚动的距离
    private int calcScrollXDistance() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRvPreview.getLayoutManager();
        int position = layoutManager.findFirstVisibleItemPosition();
        View firstVisibleChildView = layoutManager.findViewByPosition(position);
        int itemWidth = firstVisibleChildView.getWidth();
        return (position) * itemWidth - firstVisibleChildView.getLeft();
    }

    /**
     * 设置播放回调
     */
    private void setPlayCallback() {
        cropFrameView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                doPlay(filePath, holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }

    /**
     * 播放视频
     */
    private void doPlay(String videoPath, SurfaceHolder holder) {
        // Both a surface and a path are needed; otherwise nothing is played.
        if (holder == null || TextUtils.isEmpty(videoPath)) {
            return;
        }

        // Any earlier player is stopped and released first, so only one player is bound to the
        // surface.
        releasePlayer();
        try {
            mMediaPlayer = new MediaPlayer();
            // Listeners are registered before prepareAsync, so onPrepared cannot be missed.
            setPrepareListener();
            mMediaPlayer.setDisplay(holder);
            mMediaPlayer.setDataSource(videoPath);
            // Preparation is asynchronous; the rest of the setup continues in onPrepared.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setPrepareListener() {
        if (mMediaPlayer == null) {
            return;
        }

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Calling start then pause leaves the player in the paused state rather than only
                // prepared.
                mMediaPlayer.start();
                mMediaPlayer.pause();

                int duration = mp.getDuration();
                mTvTotalTime.setText(TimeUtils.formatTime((long) duration));
                mTvVideoTotal.setText(TimeUtils.formatTime((long) duration));

                mSeekBar.setMax(duration);

                // Only the first prepare creates the range bar; later calls return early inside.
                initRangeSeekBarView(duration);

                // A recreated surface prepares again. The strip keeps the spacing and thumbnails
                // of the first prepare.
                if (mRvPreview.getItemDecorationCount() == 0) {
                    mRvPreview.addItemDecoration(new SpacesItemDecoration(ThreadPoolUtil.RECYCLER_VIEW_PADDING, mThumbsTotalCount));

                    // Thumbnails cover the whole video, from 0 to duration, whatever the selection
                    // is.
                    startShootVideoThumbs(ProcessActivity.this, Uri.parse(filePath), mThumbsTotalCount, 0, duration);
                }

            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoComplete();
            }
        });

        // Each size report recomputes the view size and the crop scale factors.
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                changeVideoSize();
            }
        });
    }

    //根据视频比例，设置预览尺寸
    private void changeVideoSize() {
        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cropFrameView.getLayoutParams();
        rlVideoLayout.setBackground(null);


        int viewWidth = cropFrameView.getWidth();
        int viewHeight = cropFrameView.getHeight();

        if (videoWidth < videoHeight) {
            if (videoHeight == 0)
                viewWidth = cropFrameView.getWidth();
            else
                viewWidth = videoWidth * viewHeight / videoHeight;
        } else {
            if (videoWidth == 0)
                viewHeight = cropFrameView.getHeight();
            else {
                viewHeight = videoHeight * viewWidth / videoWidth;
            }
        }
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;

        // Crop frame coordinates are divided by these to get video pixels: 337 / 720 ≈ 0.468, so a
        // frame edge at 50 px maps to about 106 video px.
        scaleWidth = viewWidth * 1.0f / videoWidth;
        scaleHeight = viewHeight * 1.0f / videoHeight;
    }

    /**
     * Nulling the field lets the null checks elsewhere skip a released player.
     */
    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


    /**
     * At the end of the file, the player returns to the left end of the selection and the icons
     * show play.
     */
    private void videoComplete() {
        seekTo(mLeftProgressPos);
        setPlayPauseViewIcon(false);
    }

    /**
     * Called when playback passes the right end: rewinds to the left end, pauses and hides the
     * marker.
     */
    private void onVideoPause() {
        if (mMediaPlayer != null) {
            seekTo(mLeftProgressPos);
            mMediaPlayer.pause();
            setPlayPauseViewIcon(false);
            mBlueProcessIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles playback; the icons follow isPlaying as it stands after the toggle.
     */
    private void play() {
        if (mMediaPlayer != null) {

            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();

                // TimerTask runs off the main thread. Posting 1234 to mHandler moves the label and
                // seek bar updates onto the main thread, once per second.
                // Only one timer ticks: the one from an earlier play is cancelled first.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(1234);
                    }
                };
                mTimer.schedule(task, 0, 1000);

                // Restarts the marker from mRedProgressBarPos toward the right end.
                playingRedProgressAnimation();

            } else {
                mMediaPlayer.pause();
                pauseRedProgressAnimation();
            }

            setPlayPauseViewIcon(mMediaPlayer.isPlaying());
        }
    }

    /**
     * Sets both play buttons to the same state.
     */
    private void setPlayPauseViewIcon(boolean isPlay) {
        mIvPlay.setImageResource(isPlay ? R.mipmap.icon_stop : R.mipmap.icon_play);
        mIvVideoPlay.setImageResource(isPlay ? R.mipmap.icon_player_zt : R.mipmap.icon_player_bf);
    }

    /**
     * Each run checks the position and reposts itself while playback stays inside the range.
     */
    private Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            updateVideoProgress();
        }
    };

    /**
     * Cancels any running marker animation before starting a new one, then begins polling the
     * position.
     */
    private void playingRedProgressAnimation() {
        pauseRedProgressAnimation();
        playingAnimation();
        mAnimationHandler.post(mAnimationRunnable);
    }

    /**
     * Moves the marker's left margin linearly from the current start to the right end over exactly
     * the remaining milliseconds, so it keeps pace with playback at normal rate.
     */
    private void playingAnimation() {
        if (mBlueProcessIcon.getVisibility() == View.GONE) {
            mBlueProcessIcon.setVisibility(View.VISIBLE);
        }
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBlueProcessIcon.getLayoutParams();
        ValueAnimator animator;
        // A video time minus scrollPos, times pixels per millisecond, plus the strip padding,
        // gives a margin. With mRedProgressBarPos 2000, mRightProgressPos 8000, scrollPos 0 and
        // 0.04 px/ms, it animates from padding + 80 to padding + 320.
        animator = ValueAnimator.ofInt((int) (ThreadPoolUtil.RECYCLER_VIEW_PADDING + (mRedProgressBarPos - scrollPos) * averagePxMs),
                (int) (ThreadPoolUtil.RECYCLER_VIEW_PADDING + (mRightProgressPos - scrollPos) * averagePxMs));
        // The scrollPos terms cancel, so the duration is mRightProgressPos - mRedProgressBarPos,
        // 6000 ms in the example.
        mRedProgressAnimator = animator.setDuration((mRightProgressPos - scrollPos) - (mRedProgressBarPos - scrollPos));
        mRedProgressAnimator.setInterpolator(new LinearInterpolator());
        mRedProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.leftMargin = (Integer) animation.getAnimatedValue();
                mBlueProcessIcon.setLayoutParams(params);

            }
        });
        mRedProgressAnimator.start();
    }

    private void pauseRedProgressAnimation() {
        mBlueProcessIcon.clearAnimation();
        // The polling runnable is removed only while the animator is running.
        if (mRedProgressAnimator != null && mRedProgressAnimator.isRunning()) {
            mAnimationHandler.removeCallbacks(mAnimationRunnable);
            mRedProgressAnimator.cancel();
        }
    }


    private void updateVideoProgress() {
        if (mMediaPlayer == null) {
            return;
        }
        long currentPosition = mMediaPlayer.getCurrentPosition();

        // At or past the right end, the marker start is reset and playback pauses at the left end;
        // otherwise polling repeats on the next pass of the main looper.
        if (currentPosition >= mRightProgressPos) {
            mRedProgressBarPos = mLeftProgressPos;
            pauseRedProgressAnimation();
            onVideoPause();
        } else {
            mAnimationHandler.post(mAnimationRunnable);
        }
    }

    @Override
    public void onViewClick(@Nullable View v) {
        switch (v.getId()) {
            case R.id.btn_operate:
                // A missing file makes the operate button do nothing; a non-video file shows a
                // toast instead.
                if (!FileUtil.checkFileExist(filePath)) {
                    return;
                }
                if(!FileUtil.isVideo(filePath)){//判断视频格式
                    Tools.showToast(getString(R.string.wrong_video_format));
                    return;
                }
                // The crop frame is in view pixels; the builders convert it with scaleWidth and
                // scaleHeight.
                RectF clipXY = cropFrameView.getCropFrame();//预览层尺寸
                if (funType == 2) {
                    removeVideoWaterMark(clipXY);
                } else if (funType == 4) {
                    clipVideo(clipXY);
                } else if (funType == 5) {
                    cutVideo();
                } else if (funType == 6) {
                    mirrorVideo();
                } else if (funType == 7) {
                    speedVideo();
                }
                // Runs the command that was just built; FFmpegHandler reports its progress to
                // mHandler.
                if (ffmpegHandler != null) {
                    ffmpegHandler.executeFFmpegCmd(commandLine);
                }
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_process_fillScreen:
            case R.id.iv_fillScreen:
                switchFullScreen();
                break;
            case R.id.iv_process_play:
            case R.id.iv_video_play:
                play();
                break;
            // Each mirror case stores the direction and restyles both options so that only one
            // looks selected.
            case R.id.rl_mirror_horizontal://水平镜像
                isVertical = false;
                rlHorizontal.setBackground(getResources().getDrawable(R.drawable.bg_blue_1stroke_4radius_shape));
                mIvHorizontal.setImageResource(R.mipmap.icon_fz_sp_selected);
                mTvHorizontal.setTextColor(getResources().getColor(R.color.color_blue_30A0FF));

                rlVertical.setBackground(getResources().getDrawable(R.drawable.bg_gray_e5eaf3_4radius_shape));
                mIvVertical.setImageResource(R.mipmap.icon_fz_sx_default);
                mTvVertical.setTextColor(getResources().getColor(R.color.color_gray_99ADBE));
                break;
            case R.id.rl_mirror_vertical://垂直镜像
                isVertical = true;
                rlVertical.setBackground(getResources().getDrawable(R.drawable.bg_blue_1stroke_4radius_shape));
                mIvVertical.setImageResource(R.mipmap.icon_fz_sx_selected);
                mTvVertical.setTextColor(getResources().getColor(R.color.color_blue_30A0FF));

                rlHorizontal.setBackground(getResources().getDrawable(R.drawable.bg_gray_e5eaf3_4radius_shape));
                mIvHorizontal.setImageResource(R.mipmap.icon_fz_sp_default);
                mTvHorizontal.setTextColor(getResources().getColor(R.color.color_gray_99ADBE));
                break;
        }
    }

    /**
     * Toggles fullscreen and screen orientation. Portrait videos resize the container
     * rlVideoLayout, while others resize the crop view itself. The title and bottom bar hide in
     * fullscreen, and the overlay controls show.
     */
    private void switchFullScreen() {
        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();
        if (ISFULLSCREEN) {//退出全屏
            ISFULLSCREEN = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (videoWidth < videoHeight) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlVideoLayout.getLayoutParams();
                // Leaving fullscreen shrinks the container by 47 dp plus 300 dp from its current
                // height.
                lp.height = rlVideoLayout.getHeight() - ScreenUtils.dp2px(47) - ScreenUtils.dp2px(300);
                rlVideoLayout.setLayoutParams(lp);
                rlVideoLayout.setBackground(null);
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cropFrameView.getLayoutParams();
                // Full screen width minus 13 dp on each side, with the height taken from the
                // aspect ratio. On a 1080 px screen at 3 px per dp, w = 1080 - 78 = 1002, and a
                // 1920x1080 video gets 1080 * 1002 / 1920 = 563 px.
                int w = ScreenUtils.getScreenWidth()-ScreenUtils.dp2px(13)*2;
                lp.width = w;
                // A zero video width keeps the previous height.
                if (videoWidth != 0) {
                    lp.height = videoHeight * w / videoWidth;
                }
                cropFrameView.setLayoutParams(lp);
            }

            mTitleLayout.setVisibility(View.VISIBLE);
            llVideoBottom.setVisibility(View.VISIBLE);
            rlVideoControl.setVisibility(View.INVISIBLE);
        } else {//全屏
            ISFULLSCREEN = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (videoWidth < videoHeight) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlVideoLayout.getLayoutParams();
                lp.width = ScreenUtils.getScreenWidth();
                lp.height = ScreenUtils.getScreenHeight();
                rlVideoLayout.setLayoutParams(lp);

                rlVideoLayout.setBackgroundResource(R.drawable.bg_black_7radius_shape);
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cropFrameView.getLayoutParams();
                lp.width = ScreenUtils.getScreenWidth();
                lp.height = ScreenUtils.getScreenHeight();
                cropFrameView.setLayoutParams(lp);
            }

            mTitleLayout.setVisibility(View.GONE);
            llVideoBottom.setVisibility(View.GONE);
            rlVideoControl.setVisibility(View.VISIBLE);
        }
    }

    //变速
    private void speedVideo() {
        // Output names carry the current time in milliseconds, so each run writes a new file under
        // FileUtils.mkDir().
        String name = "speedVideo_" + System.currentTimeMillis() + ".mp4";
        targetPath = FileUtils.mkDir() + name;
        commandLine = FFmpegUtils.changeSpeed(filePath, targetPath, speed, false);
    }

    //镜像
    private void mirrorVideo() {
        String name = "mirrorVideo_" + System.currentTimeMillis() + ".mp4";
        targetPath = FileUtils.mkDir() + name;
        // isVertical chooses the flip direction passed to the command.
        commandLine = FFmpegUtils.filpVideo(filePath, targetPath, isVertical);
    }

    //剪切
    private void cutVideo() {
        String name = "cutVideo_" + System.currentTimeMillis() + ".mp4";
        targetPath = FileUtils.mkDir() + name;
        // Trims from mStartTime for mEndTime - mStartTime, the selected length.
        commandLine = FFmpegUtils.cutVideo(filePath, mStartTime, mEndTime - mStartTime, targetPath);
    }

    //裁剪
    private void clipVideo(RectF clipXY) {
        // Width and height come from the frame size, and left and top from its offsets; each is
        // truncated by the int cast after dividing by the scale.
        int width = (int) ((clipXY.right - clipXY.left) / scaleWidth);
        int height = (int) ((clipXY.bottom - clipXY.top) / scaleHeight);
        int left = (int) (clipXY.left / scaleWidth);
        int top = (int) (clipXY.top / scaleHeight);
        if (left == 0) {//坐标为 0 时改为 1
            left = 1;
        }
        if (top == 0) {
            top = 1;
        }

        String name = "clipVideo_" + System.currentTimeMillis() + ".mp4";
        targetPath = FileUtils.mkDir() + name;
        commandLine = FFmpegUtils.clipVideo(filePath, width, height, left, top, targetPath);
    }

    //去除水印
    private void removeVideoWaterMark(RectF clipXY) {
        // Uses the same mapping as clipVideo; the region goes to FFmpegUtils.removeWaterMark as x,
        // y, width, height.
        int width = (int) ((clipXY.right - clipXY.left) / scaleWidth);
        int height = (int) ((clipXY.bottom - clipXY.top) / scaleHeight);
        int x = (int) (clipXY.left / scaleWidth);
        int y = (int) (clipXY.top / scaleHeight);
        if (x == 0) {//坐标为 0 时改为 1
            x = 1;
        }
        if (y == 0) {
            y = 1;
        }
        String name = "removeWaterMark_" + System.currentTimeMillis() + ".mp4";
        targetPath = FileUtils.mkDir() + name;
        commandLine = FFmpegUtils.removeWaterMark(filePath, x, y, width, height, targetPath);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while in fullscreen only leaves fullscreen and consumes the key; otherwise the
        // default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && ISFULLSCREEN) {
            switchFullScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and stops the timer, so no new ticks are scheduled.
        releasePlayer();
        if (mTimer != null) {
            mTimer.cancel();
        }

        if (mHandler != null) {
            // Drops queued messages. Later ones, such as a late MSG_FINISH, are ignored by mHandler.
            mHandler.removeCallbacksAndMessages(null);
        }

        // Removing mAnimationRunnable ends the marker polling loop.
        if (mAnimationHandler != null) {
            mAnimationHandler.removeCallbacksAndMessages(null);
        }
    }
}
