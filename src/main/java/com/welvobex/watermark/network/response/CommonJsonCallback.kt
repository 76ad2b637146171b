package com.welvobex.watermark.network.response

import android.os.Handler
import android.os.Looper
import com.welvobex.watermark.network.exception.OkHttpException
import com.welvobex.watermark.network.listener.IDisponseDataListener
import com.welvobex.watermark.network.rsa.AESUtils
import com.welvobex.watermark.network.rsa.Base64Utils
import com.welvobex.watermark.network.rsa.RSAUtils
import com.welvobex.watermark.ui.MyApplication
import com.welvobex.watermark.ui.model.CommonModel
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.xiaopi.watermark.network.listener.DisponseDataHandle
import java.io.IOException
import java.security.interfaces.RSAPublicKey
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class CommonJsonCallback(handle: DisponseDataHandle) : Callback {
    private val EMPTY_MSG = ""

    /**
     * the logic layer exception, may alter in different app
     */
    private val NETWORK_ERROR = -1
    /**
     * These codes go into OkHttpException. -1 means a transport failure or an empty body, -2 means
     * the JSON did not match mClass, and -3 covers any other parse error.
     */
    private val JSON_ERROR = -2
    private val OTHER_ERROR = -3

    /**
     * 将其它线程的数据转发到UI线程
     */
    private val mDeliveryHandler: Handler
    private var mListener: IDisponseDataListener?
    private var mClass: Class<*>?

    /**
     * 响应错误
     * @param call
     * @param e
     */
    override fun onFailure(call: Call, e: IOException) {
        // Transport failures are also delivered on the main thread, as NETWORK_ERROR carrying the
        // IOException.
        mDeliveryHandler.post {
            mListener!!.onFailure(
                OkHttpException(
                    NETWORK_ERROR, e
                )
            )
        }
    }

    private val myThread = object : Thread() {
        override fun run() {
            super.run()
        }
    }

    /**
     * response success
     * @param call
     * @param response
     */
    override fun onResponse(call: Call?, response: Response?) {
        // The body is read here on OkHttp's thread, and a read that breaks off is a transport
        // failure. Decryption, parsing and the listener calls run on the main looper.
        val body = try { response!!.body()!!.string() } catch (e: IOException) { return onFailure(call!!, e) }
        mDeliveryHandler.post { handleResponse(body) }
    }

    private fun handleResponse(responseObj: String?) {
        // A null or whitespace-only body is reported as NETWORK_ERROR with an empty message, and
        // nothing is parsed.
        if (responseObj == null || responseObj.trim { it <= ' ' } == EMPTY_MSG) {
            mListener!!.onFailure(OkHttpException(NETWORK_ERROR, EMPTY_MSG))
            return
        }
        var result: String? = null
        try {
            // A non-JSON body or a missing "info" field, such as a server's error page, fails here
            // and is reported as OTHER_ERROR below.
            val jsonObject = JSONObject(responseObj)
            val info = jsonObject.getString("info")
            // The key is loaded from the asset file again for every response.
            val publicKey: RSAPublicKey = RSAUtils.loadPublicKey(
                MyApplication.instance().getAssets()
                    .open("rsa_public_key.pem")
            )
            // Both decode calls take the same "info" string. The RSA output is passed to
            // AESUtils.decrypt together with the AES-decoded part.
            val bytes = RSAUtils.decryptByPublicKey(Base64Utils.base64DecRSA(info), publicKey)
            result = AESUtils.decrypt(Base64Utils.base64DecAES(info), bytes)
            // Gson returns null for empty input, and in that case neither listener is called.
            val obj = Gson().fromJson(result, mClass)
            if (obj != null) {
                mListener!!.onSuccess(obj)
            }
        } catch (e1: JsonSyntaxException) {
            // On a shape mismatch the text is re-read as CommonModel, so the server's msg becomes
            // the failure message.
            val commonModel = Gson().fromJson(result, CommonModel::class.java)
            mListener!!.onFailure(OkHttpException(JSON_ERROR, commonModel.msg))
            e1.printStackTrace()
        } catch (e1: Exception) {
            //the response data is error
            mListener!!.onFailure(OkHttpException(OTHER_ERROR, e1.message))
            e1.printStackTrace()
        }
    }

    /**
     * The listener and target class are taken once from the handle. The handler always binds to
     * the main looper, whatever thread builds this.
     */
    init {
        mListener = handle.mListener
        mClass = handle.mClass
        mDeliveryHandler = Handler(Looper.getMainLooper())
    }
}
