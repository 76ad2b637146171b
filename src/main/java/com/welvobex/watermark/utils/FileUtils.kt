package com.welvobex.watermark.utils

import android.os.Environment
import java.io.File
import java.io.IOException

/**
 * Folders on external storage; every folder path returned is created and ends with "/".
 */
object FileUtils {
    private fun dir(file: File): String {
        file.mkdirs()
        return file.absolutePath + "/"
    }

    /** The app's folder: downloads and image results. */
    @JvmStatic
    fun getPATH(): String = dir(File(Environment.getExternalStorageDirectory(), "WatermarkTool"))

    /** The folder for video edit outputs. */
    @JvmStatic
    fun mkDir(): String = dir(File(getPATH(), "edit"))

    @JvmStatic
    fun getCAMERA_PATH(): String = dir(File(Environment.getExternalStorageDirectory(), "DCIM/Camera"))

    /** A new file path in the camera folder for one saved video. */
    @JvmStatic
    fun getVIDEO_PATH(): String = getCAMERA_PATH() + "video_" + System.currentTimeMillis() + ".mp4"

    /** The extension with its dot, e.g. ".jpg"; "" when there is none. */
    @JvmStatic
    fun getFileSuffix(path: String): String {
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        return if (dot >= 0) name.substring(dot) else ""
    }

    /** Moves src to dst (copying across file systems); true when the file now stands at dst and not at src. */
    @JvmStatic
    fun moveFileTo(src: File, dst: File): Boolean {
        if (!src.isFile) return false
        dst.parentFile?.mkdirs()
        if (!src.renameTo(dst)) {
            try {
                src.copyTo(dst, true)
                src.delete()
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
        }
        return dst.isFile && !src.exists()
    }
}
