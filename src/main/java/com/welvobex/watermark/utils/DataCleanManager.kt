/*
 * Deletes the app's data directories and measures and formats their sizes. Each clean method takes
 * a directory from the application instance and passes it to one of two deleters.
 * deleteFilesByDirectory deletes only the direct children, while deleteFolderFile recurses
 * depth-first. cleanApplicationData runs every built-in cleaner and then each custom path. The
 * size helpers sum file lengths recursively, and getFormatSize and FormetFileSize turn a byte
 * count into a string with 1024-based units.
 */
package com.welvobex.watermark.utils

import android.os.Environment
import android.text.TextUtils

import com.welvobex.watermark.ui.MyApplication

import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import java.text.DecimalFormat

object DataCleanManager {
/*
 * 清除本应用内部缓存(/data/data/com.xxx.xxx/cache)
 */
    fun cleanInternalCache() {
        // false keeps the cache directory itself while removing everything under it.
        deleteFolderFile(MyApplication.instance().cacheDir.toString(), false)
    }

    /* 清除本应用所有数据库(/data/data/com.xxx.xxx/databases)
    */
    fun cleanDatabases() {
        // Only direct children are deleted, so a subdirectory that still holds files remains,
        // because File.delete fails on a non-empty directory.
        deleteFilesByDirectory(File("/data/data/" + MyApplication.instance().packageName
                + "/databases"))
    }

    /** 清除本应用SharedPreference(/data/data/com.xxx.xxx/shared_prefs)
     */
    fun cleanSharedPreference() {
        deleteFilesByDirectory(File("/data/data/" + MyApplication.instance().packageName
                + "/shared_prefs"))
    }

    /** 按名字清除本应用数据库
     */
    fun cleanDatabaseByName(dbName: String?) {
        // A null dbName becomes the string "null" through toString.
        MyApplication.instance().deleteDatabase(dbName.toString())
    }

    /** 清除/data/data/com.xxx.xxx/files下的内容
     */
    fun cleanFiles() {
        deleteFilesByDirectory(MyApplication.instance().filesDir)
    }

    /** 清除外部cache下的内容(/mnt/sdcard/android/data/com.xxx.xxx/cache)
     */
    fun cleanExternalCache() {
        // External cache is touched only while external storage is mounted.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteFilesByDirectory(MyApplication.instance().getExternalCacheDir())
        }
    }
    /**
     * 清除自定义路径下的文件，使用需小心，请不要误删。
     *
     * @param filePath 如 /mnt/sdcard/com.xxx.xxx
     */
    fun cleanCustomCache(filePath: String?) {
        // true also removes the given directory once it has been emptied.
        deleteFolderFile(filePath, true)
    }

    /** 清除本应用所有的数据
     */
    fun cleanApplicationData(vararg filepath: String) {
        cleanInternalCache()
        cleanExternalCache()
        cleanDatabases()
        cleanSharedPreference()
        cleanFiles()
        for (filePath in filepath) {
            cleanCustomCache(filePath)
        }
    }

    /** 删除方法 这里只会删除某个文件夹下的文件，如果传入的directory是个文件，将不做处理
     */
    private fun deleteFilesByDirectory(directory: File?) {
        if (directory != null && directory.exists() && directory.isDirectory) {
            for (item in directory.listFiles()) {
                item.delete()
            }
        }
    }

    /** 获取文件夹大小,子文件夹递归计算
     */
    @Throws(Exception::class)
    fun getFolderSize(file: File): Long {
        // Any exception is caught and the total summed so far is returned; for a plain file,
        // listFiles returns null, the loop throws, and the result is 0.
        var size: Long = 0
        try {
            val fileList = file.listFiles()
            for (i in fileList.indices) {
                size = if (fileList[i].isDirectory) {
                    size + getFolderSize(fileList[i])
                } else {
                    size + fileList[i].length()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return size
    }
    /** 按指定数据源清除
     *
     * @param filePath  文件路径
     * @param deleteThisPath    是否删除本文件夹
     */
    private fun deleteFolderFile(filePath: String?, deleteThisPath: Boolean) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                val file = File(filePath)
                // Children are deleted first so that the directory is empty when its own deletion
                // is tried.
                if (file.isDirectory) {
                    val files = file.listFiles()
                    for (file1 in files) {
                        deleteFolderFile(file1.absolutePath, true)
                    }
                }
                if (deleteThisPath) {
                    if (!file.isDirectory) {
                        file.delete()
                    } else {
                        // A directory is deleted only if it ended up empty; if a child could not
                        // be removed, the directory stays.
                        if (file.listFiles().size == 0) {
                            file.delete()
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /** 格式化单位
     */
    private fun getFormatSize(size: Double): String {
        // Example: 1536.0 gives kiloByte 1.5 and megaByte under 1, so the result is "1.50KB";
        // 500.0 stays under 1 KB and gives "500.0Byte".
        val kiloByte: Double = size / 1024
        if (kiloByte < 1) {
            return size.toString() + "Byte"
        }
        val megaByte: Double = kiloByte / 1024
        if (megaByte < 1) {
            val result1 = BigDecimal(kiloByte.toString())
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB"
        }
        val gigaByte: Double = megaByte / 1024
        if (gigaByte < 1) {
            val result2 = BigDecimal(megaByte.toString())
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB"
        }
        val teraBytes: Double = gigaByte / 1024
        if (teraBytes < 1) {
            val result3 = BigDecimal(gigaByte.toString())
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB"
        }
        val result4 = BigDecimal(teraBytes)
        return (result4.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "TB")
    }
    /* 获取文件的大小
     */
    @Throws(java.lang.Exception::class)
    fun getCacheSize(file: File?): String? {
        // file!! throws if null; a path that cannot be listed yields "0.0Byte" because
        // getFolderSize returns 0.
        return getFormatSize(getFolderSize(file!!).toDouble())
    }
    fun FormetFileSize(fileS: Long): String? { //将文件的大小转化为用适当单位表示的字符串
        var fileSizeString: String? = ""
        // With "#.00", 1536 gives "1.50K", 1023 gives "1023.00B" and 0 gives "0B"; each branch
        // divides by the unit it names.
        val df = DecimalFormat("#.00")
        fileSizeString = if (fileS < 1024) {
            if (fileS < 1) {
                "0B"
            } else {
                df.format(fileS.toDouble()).toString() + "B"
            }
        } else if (fileS < 1048576) {
            df.format(1.0 * fileS / 1024).toString() + "K"
        } else if (fileS < 1073741824) {
            df.format(1.0 * fileS / 1048576).toString() + "M"
        } else {
            df.format(1.0 * fileS / 1073741824).toString() + "G"
        }
        return fileSizeString
    }

    /* 获取文件的大小
     */
    @Throws(java.lang.Exception::class)
    fun getFileSizes(f: File): Long {
        var size: Long = 0
        if (f.exists()) {
            // The stream is opened and closed by use but never read; the size comes from
            // f.length().
            val fis = FileInputStream(f)
            size = fis.use { f.length() } // 文件大小
        } else {
            // A missing file is created empty and the method returns 0.
            f.createNewFile()
            println("文件不存在")
        }
        return size
    }

    /* 获取指定文件大小
    */
    @Throws(java.lang.Exception::class)
    fun getFileSize(f: File): Long {
        var size: Long = 0
        // Unlike getFolderSize, nothing is caught here: if f is not a directory, listFiles returns
        // null and the loop throws to the caller.
        val files = f.listFiles()
        for (i in files.indices) {
            size = if (files[i].isDirectory) {
                size + getFileSize(files[i])
            } else {
                size + files[i].length()
            }
        }
        return size
    }
}
