package com.welvobex.watermark.utils

import java.io.File

object FileUtil {
    private val VIDEO_EXTENSIONS = setOf("mp4", "3gp", "mkv", "mov", "avi", "flv", "wmv", "ts", "webm", "m4v", "mpg", "mpeg", "rmvb", "rm", "asf", "vob")

    /** True for a non-empty path to an existing file. */
    @JvmStatic
    fun checkFileExist(path: String?): Boolean = !path.isNullOrEmpty() && File(path).isFile

    /** True when the path has a video extension. */
    @JvmStatic
    fun isVideo(path: String?): Boolean = Tools.getFormatName(path).lowercase() in VIDEO_EXTENSIONS
}
