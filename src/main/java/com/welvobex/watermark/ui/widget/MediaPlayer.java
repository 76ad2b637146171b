/*
 * Java side of the native "media-handle" library, loaded once when the class is first used. setup
 * takes a file name and a surface object, play starts playback, and release frees it.
 * createAudioTrack builds a streaming 16-bit PCM AudioTrack.
 */
package com.welvobex.watermark.ui.widget;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class MediaPlayer {
    static {
        System.loadLibrary("media-handle");
    }


    public native int setup(String fileName, Object surface);


    /**
     * 开始进行播放
     */
    public native int play();


    public native void release();

    // 非本地方法，通过参数构建AudioTrack对象
    public AudioTrack createAudioTrack(int sampleRate, int channels) {
        // 立体声道/单声道
        int channel = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // Uses the smallest buffer the platform allows for this rate, layout and encoding; any
        // channel count other than 1 is treated as stereo.
        int buffSize = AudioTrack.getMinBufferSize(sampleRate, channel,
                AudioFormat.ENCODING_PCM_16BIT);
        // 音轨对象
        return new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, // 采样率
                channel, // 立体声道/单声道
                AudioFormat.ENCODING_PCM_16BIT, // 采样位
                buffSize,
                AudioTrack.MODE_STREAM); //流模式
    }

}
