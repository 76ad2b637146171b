/*
 * Resolves a picker Uri to a file-system path. File Uris give their path directly. Media documents
 * are looked up by id in the matching MediaStore table, and other content Uris are queried for
 * their own data column. dataColumn runs the query for both content branches and turns any failure
 * into null.
 */
package com.welvobex.watermark.utils

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore

object ContentUtil {
    /**
     * The file path behind a picker uri: a file:// uri's path, or the media store's data column for
     * content:// (documents uris through their media id); null when it can't be told.
     */
    fun getPath(context: Context?, uri: Uri): String? {
        if (context == null) return null
        if ("file".equals(uri.scheme, true)) return uri.path
        if (!"content".equals(uri.scheme, true)) return null
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (uri.authority != "com.android.providers.media.documents") return null
            // A media document id has the form type:id, so "image:42" looks up row 42 of the
            // external images table; an id without a colon gives null.
            val parts = DocumentsContract.getDocumentId(uri).split(":")
            if (parts.size < 2) return null
            val base = when (parts[0]) {
                "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> return null
            }
            return dataColumn(context, base, "_id=?", arrayOf(parts[1]))
        }
        return dataColumn(context, uri, null, null)
    }

    private fun dataColumn(context: Context, uri: Uri, selection: String?, args: Array<String>?): String? =
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), selection, args, null)?.use {
                // Only the first row is read; an empty result, a null cursor or a thrown exception
                // all give null.
                if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) else null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
}
