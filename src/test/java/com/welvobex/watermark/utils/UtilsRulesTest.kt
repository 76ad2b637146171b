/*
 * Checks two utilities. DataCleanManager.getCacheSize must sum every file below a folder, however
 * deeply nested, and format the total in steps of 1024 from Byte through KB and MB to GB.
 * ActivityManager.finishActivity must finish a registered activity of exactly the given class and
 * leave an instance of a subclass running.
 */
package com.welvobex.watermark.utils

import android.app.Activity
import com.welvobex.watermark.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files

/** Rules under jobs 6 and 7: cache size formatting and folder sums; finishActivity's exact-class match. */
class UtilsRulesTest : AppTest() {
    open class Screen : Activity()
    class SubScreen : Screen()

    @Test
    fun cacheSizeCountsNestedFoldersAndStepsThroughUnits() {
        val dir = Files.createTempDirectory("cache").toFile()
        try {
            assertEquals("0.0Byte", DataCleanManager.getCacheSize(dir))
            File(dir, "a/b").mkdirs()
            File(dir, "a/b/n").writeBytes(ByteArray(1000))
            RandomAccessFile(File(dir, "t"), "rw").use { top ->
                val size = { total: Long -> top.setLength(total - 1000); DataCleanManager.getCacheSize(dir) }
                assertEquals("1023.0Byte", size(1023))
                // 1023 stays in bytes with one decimal; 1024 is the first total shown in KB, with
                // two decimals.
                assertEquals("1.00KB", size(1024))
                assertEquals("1.50KB", size(1536))
                assertEquals("1.50MB", size(1536L * 1024))
                assertEquals("1.50GB", size(1536L * 1024 * 1024)) // sparse: no disk space used
            }
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun finishActivityFinishesOnlyTheExactClass() {
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        val sub = Robolectric.buildActivity(SubScreen::class.java).setup().get()
        ActivityManager.addActivity(screen)
        ActivityManager.addActivity(sub)
        ActivityManager.finishActivity(Screen::class.java)
        assertTrue(screen.isFinishing)
        assertFalse(sub.isFinishing)
        ActivityManager.removeActivity(sub)
    }
}
