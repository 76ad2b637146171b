/*
 * Base for the app's fragments: inflates the subclass layout, runs initData then init once the
 * view exists, and reuses one loading dialog. selectFile and selectImage store a function type in
 * funType and launch a picker. onActivityResult then resolves the picked URI to a path through
 * ContentUtil and hands it, with that stored type, to onSelectedFile, so a select call must come
 * first. Private helpers can also copy a URI's content into app storage.
 */
package com.welvobex.watermark.ui.base

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import com.welvobex.watermark.ui.dialog.LoadingDialog
import com.welvobex.watermark.utils.ContentUtil
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

abstract class BaseFragment : Fragment(), View.OnClickListener {
    private var mLoadingDialog: LoadingDialog? = null
    private var funType: Int? = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(getLayoutResId(), container, false)
    }

    open fun initViewsWithClick(@IdRes vararg viewIds:Int){
        for (viewId in viewIds) {
            // Views are found through getView, so the ids must be in the hosting activity's
            // hierarchy; a missing id or a detached fragment throws here.
            getView<View>(viewId)!!.setOnClickListener(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initData()
        init()
    }

    fun showLoading() {
        if (mLoadingDialog == null) {
            // activity!! throws if the fragment is not attached.
            mLoadingDialog = LoadingDialog(activity!!)
        }
        mLoadingDialog!!.show()
    }

    fun dimissLoading() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog!!.isShowing) {
                mLoadingDialog!!.dismiss()
            }
        }
    }



    abstract fun getLayoutResId(): Int

    open fun init(){

    }

    abstract fun initData()

    override fun onClick(v: View?) {
       onViewClick(v)
    }


    abstract fun onViewClick(v:View?)


    fun selectFile(funType: Int) {
        this.funType = funType
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "video/*"
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Both pickers use request code 123, so only funType tells the two kinds of pick apart.
        startActivityForResult(intent, 123)
    }

    fun selectImage(funType: Int) {
        this.funType = funType
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(i, 123)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request and result codes are not checked; any returned intent that carries a URI is
        // handled.
        if (null != data && null != data.data) {
            // 得到了选择的文件uri，进行处理
            val fileUri: Uri = data.data!!
            val pathName = ContentUtil.getPath(activity,fileUri)
            onSelectedFile(pathName, funType!!)
        }
    }

    private fun getFilePathFromURI(
        context: Context,
        contentUri: Uri
    ): String? {
        //copy file and return new file path
        val fileName = getFileName(contentUri)
        val tempFile: File?
        if (!TextUtils.isEmpty(fileName)) {
            // The copy goes into the app's internal files directory, and the path is returned even
            // if copyFile failed, because copyFile swallows its errors.
            tempFile = File(context.filesDir.toString() + File.separator + fileName)
            copyFile(context, contentUri, tempFile)
        } else {
            return null
        }
        return tempFile.absolutePath
    }

    private fun getFileName(uri: Uri?): String? {
        if (uri == null) return null
        var fileName: String? = null
        val path = uri.path
        // A URI with a null path throws here. For path "/x/clip.mp4" the result is the current
        // millisecond time followed by "clip.mp4"; with no slash, "null" is appended instead.
        val cut = path!!.lastIndexOf('/')
        if (cut != -1) {
            fileName = path.substring(cut + 1)
        }
        return System.currentTimeMillis().toString() + fileName
    }

    /**
     * Copies the content at the Uri into the destination file using file streams.
     */
    private fun copyFile(context: Context,srcUri: Uri, dstFile: File) {
        try {
            val inputStream = context.contentResolver.openInputStream(srcUri)
                ?: return
            val outputStream: OutputStream = FileOutputStream(dstFile)
            copyStream(inputStream, outputStream)
            inputStream.close()
            outputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    private fun copyStream(input: InputStream, output: OutputStream): Int {
        val BUFFER_SIZE = 1024 * 2
        val inputBuffer: InputStream =
            BufferedInputStream(input, BUFFER_SIZE)
        val outputBuffer =
            BufferedOutputStream(output, BUFFER_SIZE)
        val data = ByteArray(BUFFER_SIZE)
        var count: Int
        var total = 0
        try {
            // read returns -1 at end of stream, and each read may fill less than the buffer, so
            // only count bytes are written. A 5000-byte source could arrive as 2048, 2048 and 904,
            // giving a total of 5000.
            while (inputBuffer.read(data, 0, BUFFER_SIZE).also { count = it } != -1) {
                outputBuffer.write(data, 0, count)
                total += count
            }
            outputBuffer.flush()
        } finally {
            try {
                outputBuffer.close()
            } catch (e: IOException) {
            }
            try {
                inputBuffer.close()
            } catch (e: IOException) {
            }
        }
        return total
    }

    open fun onSelectedFile(filePath: String?, funType: Int) {

    }

    protected fun <T : View?> getView(viewId: Int): T? {
        // Searches the activity's view hierarchy rather than the fragment's own view, and returns
        // null when the fragment is detached; the cast is unchecked.
        return if (activity != null) activity!!.findViewById<View>(viewId) as T else null
    }


}
