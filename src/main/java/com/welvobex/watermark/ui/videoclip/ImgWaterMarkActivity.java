/*
 * Shows an image file on a SurfaceView sized to fit the screen, lets the user mark a rectangle
 * with a crop frame, and runs an FFmpeg command on that rectangle of the full-size image. initData
 * reads the path and function type from the launching bundle, and init wires the views and builds
 * the FFmpegHandler around mHandler. Each surface create or change calls drawBitmap, which stores
 * the preview-to-image scale factors that removeImgWaterMark later divides by to map frame
 * coordinates back to image pixels. FFmpeg status arrives as messages on mHandler, and the finish
 * message opens PreviewActivity with targetPath.
 */
package com.welvobex.watermark.ui.videoclip;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvobex.watermark.R;
import com.welvobex.watermark.ffmpeg.FFmpegHandler;
import com.welvobex.watermark.ffmpeg.FFmpegUtils;
import com.welvobex.watermark.ui.base.BaseActivity;
import com.welvobex.watermark.ui.dialog.LayerDialog;
import com.welvobex.watermark.ui.widget.CropFrameView;
import com.welvobex.watermark.utils.ActivityManager;
import com.welvobex.watermark.utils.FileUtil;
import com.welvobex.watermark.utils.FileUtils;
import com.welvobex.watermark.utils.ScreenUtils;
import com.welvobex.watermark.utils.SharedPreferencesUtils;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * 图片去水印
 */

public class ImgWaterMarkActivity extends BaseActivity {

    private TextView mTvTitle;
    private LinearLayout layoutProgress;
    private TextView txtProgress;

    /**
     * Built in init around mHandler, so every begin, progress and finish message from the FFmpeg
     * run is handled there.
     */
    private FFmpegHandler ffmpegHandler;

    private String filePath;//原文件
    private String[] commandLine;
    private String targetPath;//处理后文件

    /**
     * Preview size divided by image size on each axis, set by drawBitmap; until the first draw
     * both stay 1.0 and frame coordinates pass through unscaled.
     */
    private float scaleWidth = 1.0f;
    private float scaleHeight = 1.0f; //图片缩放比例

    private RelativeLayout rlVideoLayout;

    private CropFrameView cropFrameView;

    private int funType;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_img_watermark;
    }

    @Override
    public void initData() {
        Bundle bundle = getIntent().getExtras();
        filePath = bundle.getString("filePath");
        // funType is passed on to the layer dialog and later to the preview screen.
        funType = bundle.getInt("funType");
        // The layer guide dialog opens only while the stored preference reports it has not been
        // shown.
        if (!SharedPreferencesUtils.getHasLayer()) {
            showLayer();
        }
    }

    @Override
    public void init() {
        super.init();
        mTvTitle = getView(R.id.tv_title);
        mTvTitle.setText(getResources().getString(R.string.txt_clip_img_remove_watermark));

        layoutProgress = getView(R.id.layout_progress);
        txtProgress = getView(R.id.txt_progress);

        rlVideoLayout = getView(R.id.rl_video_layout);

        cropFrameView = getView(R.id.crop_frame_view);
        cropFrameView.setCropFrameShow(true);

        setSurfaceViewCorner();
        setImgCallBack(cropFrameView);

        initViewsWithClick(R.id.btn_operate, R.id.iv_back);

        ffmpegHandler = new FFmpegHandler(mHandler);
    }

    private void showLayer() {
        LayerDialog dialog = new LayerDialog(this);
        dialog.setType(funType);
        dialog.show();
    }

    /**
     * 设置SurfaceView 切圆角
     */
    private void setSurfaceViewCorner() {
        // The outline is a rounded rectangle the size of the view's visible area, moved to the
        // view's own origin, with 7dp corners; clipToOutline then cuts the surface to that shape.
        cropFrameView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                Rect selfRect = new Rect(0, 0, rect.right - rect.left - 0, rect.bottom - rect.top - 0);
                outline.setRoundRect(selfRect, ScreenUtils.dp2px(7));
            }
        });
        cropFrameView.setClipToOutline(true);
    }

    private void setImgCallBack(SurfaceView surfaceView) {
        //添加SurfaceView的回调
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Drawing on both create and change repaints the image whenever the surface is
                // rebuilt or resized.
                drawBitmap(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                drawBitmap(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

    }

    private void drawBitmap(SurfaceHolder holder) {
        if (holder == null) return;
        // The file is decoded again at full size on every draw; that bitmap is recycled once the
        // scaled copy exists.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        RelativeLayout.LayoutParams cropFrameParams = (RelativeLayout.LayoutParams) cropFrameView.getLayoutParams();
        RelativeLayout.LayoutParams videoLayoutParams = (RelativeLayout.LayoutParams) rlVideoLayout.getLayoutParams();

        rlVideoLayout.setBackground(null);

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        int defaultWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(13) * 2;//预览宽度手机宽度-左边距-右边距
        int defaultHeight = ScreenUtils.getScreenHeight() - ScreenUtils.dp2px(47) - ScreenUtils.dp2px(80);// 预览高度 屏幕高度 - 标题栏高度 - 底部布局高度

        int startX = 0;  //左上角坐标x

        // When both sides are smaller than the box, width keeps the full box and only height loses
        // 2 × 23dp, so a small image is stretched up. Example: box 1000×1600 px, 23dp taken as 69
        // px, image 400×300 gives a 1000×1462 preview.
        if (bitmapWidth < defaultWidth && bitmapHeight < defaultHeight) {
            defaultHeight = defaultHeight - ScreenUtils.dp2px(23) * 2;
        } else {

            // A narrow image becomes its own width minus 2 × 13dp. A short image becomes its own
            // height minus 2 × 23dp. One no larger than those margins keeps its own size. Any
            // side at least as large as the preview box keeps the box size.
            if (bitmapWidth < defaultWidth) {
                defaultWidth = bitmapWidth;
                if (defaultWidth > ScreenUtils.dp2px(13) * 2) {
                    defaultWidth = defaultWidth - ScreenUtils.dp2px(13) * 2;
                }
            }

            if (bitmapHeight < defaultHeight) {
                defaultHeight = bitmapHeight;
                if (defaultHeight > ScreenUtils.dp2px(23) * 2) {
                    defaultHeight = defaultHeight - ScreenUtils.dp2px(23) * 2;
                }
            } else {
                defaultHeight = defaultHeight - ScreenUtils.dp2px(23) * 2;
            }
        }

        // The same margins are set in every branch, matching the 13dp and 23dp taken off above.
        videoLayoutParams.setMargins(ScreenUtils.dp2px(13), ScreenUtils.dp2px(23), ScreenUtils.dp2px(13), ScreenUtils.dp2px(23));

        // 缩放比例
        scaleWidth = (float) defaultWidth / bitmapWidth;
        scaleHeight = (float) defaultHeight / bitmapHeight;

        // Frame and container get the same size so crop coordinates line up with the drawn
        // preview.
        cropFrameParams.width = defaultWidth;
        cropFrameParams.height = defaultHeight;

        videoLayoutParams.width = defaultWidth;
        videoLayoutParams.height = defaultHeight;

        rlVideoLayout.setLayoutParams(videoLayoutParams);

        Canvas canvas = holder.lockCanvas();// 先锁定当前surfaceView的画布

        // The scaled bitmap fills the whole preview, so the aspect ratio changes whenever the two
        // scales differ.
        Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, defaultWidth, defaultHeight, true);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // startX is 0, so the preview is drawn from the canvas's top-left corner.
        canvas.drawBitmap(scaleBitmap, startX, 0, null);
        holder.unlockCanvasAndPost(canvas);// 解除锁定并显示在界面上

    }

    @Override
    public void onViewClick(@Nullable View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_operate:
                // The crop rectangle is in preview coordinates; removeImgWaterMark converts it to
                // image pixels.
                removeImgWaterMark(filePath, cropFrameView.getCropFrame());
                break;
            default:
                break;
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the screen is closed, a late FFmpeg message touches no view and opens nothing.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case FFmpegHandler.MSG_BEGIN: // 开始处理
                    layoutProgress.setVisibility(View.VISIBLE);
                    break;
                case FFmpegHandler.MSG_PROGRESS: // 处理进度
                    int progress = msg.arg1;
                    // Progress of 0 or below hides the text but keeps its layout space, as
                    // INVISIBLE does.
                    if (progress > 0) {
                        txtProgress.setVisibility(View.VISIBLE);
                        txtProgress.setText(String.format(Locale.getDefault(), "正在操作中%d%%", progress));
                    } else {
                        txtProgress.setVisibility(View.INVISIBLE);
                    }
                    break;
                case FFmpegHandler.MSG_FINISH: // 处理完成
                    layoutProgress.setVisibility(View.GONE);
                    // The preview screen gets the output path, the current title text and funType.
                    Bundle bundle = new Bundle();
                    bundle.putString("filePath", targetPath);
                    bundle.putString("title", mTvTitle.getText().toString());
                    bundle.putInt("funType", funType);
                    ActivityManager.go2Activity(ImgWaterMarkActivity.this, PreviewActivity.class, bundle);
                default:
                    break;

            }
        }
    };

    /**
     * 图片去水印
     */
    private void removeImgWaterMark(String soucePath, RectF cutRect) {

        // A missing source file stops here silently, with no command run and targetPath left
        // unchanged.
        if (!FileUtil.checkFileExist(soucePath)) {
            return;
        }

        String suffix = FileUtils.getFileSuffix(soucePath);

        // Dividing by the scale undoes the preview scaling, and the casts truncate toward zero.
        // Example: frame left 50, right 150, scaleWidth 0.5 gives width 200 and locationX 100.
        int width = (int) ((cutRect.right - cutRect.left) / scaleWidth);
        int height = (int) ((cutRect.bottom - cutRect.top) / scaleHeight);

        int locationX = (int) (cutRect.left / scaleWidth);
        int locationY = (int) (cutRect.top / scaleHeight);

        // The timestamp keeps each output name distinct, and the source suffix is kept. The result
        // is stored in a field because the finish message (MSG_FINISH) reads it later.
        targetPath = FileUtils.getPATH() + "imgNotWatermark_" + System.currentTimeMillis() + suffix;

        // A coordinate of 0 is passed as 1; any other value passes unchanged.
        commandLine = FFmpegUtils.removeImgWaterMark(soucePath, locationX == 0 ? 1 : locationX, locationY == 0 ? 1 : locationY, width, height, targetPath);

        // ffmpegHandler stays null until init has run.
        if (ffmpegHandler != null) {
            ffmpegHandler.executeFFmpegCmd(commandLine);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mHandler != null){
            // Drops queued progress and finish messages. Later ones are ignored by mHandler.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
