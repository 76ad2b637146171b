package com.welvobex.watermark.ffmpeg;

import android.os.Handler;

import com.welvobex.watermark.listener.IHandlerListener;

/**
 * Runs an FFmpeg command on a worker thread and reports it to the given Handler: 9012 when it
 * starts, 1002 with arg1 = percent done (arg2 = the input's duration) while it runs, and 1112 with
 * arg1 = result code (0 = success) and obj = result message when it ends.
 */
public class FFmpegHandler {

    public static final int MSG_BEGIN = 9012;
    public static final int MSG_PROGRESS = 1002;
    public static final int MSG_FINISH = 1112;

    private final Handler mHandler;

    public FFmpegHandler(Handler handler) {
        mHandler = handler;
    }

    public void executeFFmpegCmd(final String[] commandLine) {
        if (commandLine == null) {
            return;
        }
        new Thread(() -> FFmpegCmd.execute(commandLine, new IHandlerListener() {
            @Override
            public void onBegin() {
                mHandler.obtainMessage(MSG_BEGIN).sendToTarget();
            }

            @Override
            public void onProgress(int progress, int duration) {
                int percent = duration > 0 ? (int) Math.min(100, progress * 100L / duration) : 0;
                mHandler.obtainMessage(MSG_PROGRESS, percent, duration).sendToTarget();
            }

            @Override
            public void onEnd(int resultCode, String resultMsg) {
                mHandler.obtainMessage(MSG_FINISH, resultCode, 0, resultMsg).sendToTarget();
            }
        }), "FFmpegHandler").start();
    }
}
