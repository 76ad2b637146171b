/*
 * Builds and sends POST requests to the watermark app's server API, one method per endpoint. Most
 * methods put their fields in a string map, and encryPublic turns it into a single encrypted
 * "info" parameter; getKefuQQ, appStartStates and getVersion send empty parameters with no
 * encryption. Every request goes through postRequest, which hands CommonOkHttpClient a
 * DisponseDataHandle holding the caller's listener and the model class for that endpoint.
 * appStates first reads the saved user from SharedPreferencesUtils and sends nothing without one.
 */
package com.welvobex.watermark.network.https

import com.welvobex.watermark.network.CommonOkHttpClient
import com.welvobex.watermark.network.listener.IDisponseDataListener
import com.welvobex.watermark.network.request.CommonRequest
import com.welvobex.watermark.network.request.RequestParams
import com.welvobex.watermark.network.rsa.AESUtils
import com.welvobex.watermark.network.rsa.Base64Utils
import com.welvobex.watermark.network.rsa.RSAUtils
import com.welvobex.watermark.ui.MyApplication
import com.welvobex.watermark.ui.model.AdModel
import com.welvobex.watermark.ui.model.AppStatesModel
import com.welvobex.watermark.ui.model.CommonModel
import com.welvobex.watermark.ui.model.KefuQQModel
import com.welvobex.watermark.ui.model.LoginModel
import com.welvobex.watermark.ui.model.SendsmsModel
import com.welvobex.watermark.ui.model.VersionModel
import com.welvobex.watermark.ui.model.WaterMarkModel
import com.welvobex.watermark.utils.SharedPreferencesUtils
import com.welvobex.watermark.utils.Tools
import com.google.gson.Gson
import com.xiaopi.watermark.network.listener.DisponseDataHandle

object HttpsManager {

    /**
     * Every API URL here carries the same fixed appid, version_id and qd query values, so changing
     * one means changing each constant.
     */
    object HttpConstants {
        private const val ROOT_URL = "https://api.watermark.example"
        private const val WEB_ROOT_URL = "https://m.watermark.example"

        //用户协议
        const val USER_AGREEMENT_URL = "$WEB_ROOT_URL/mobile/video/xieyi.html"

        //隐私协议
        const val PRIVACY_AGREEMENT_URL = "$WEB_ROOT_URL/mobile/video/yinsi.html"

        //去充值
        const val RECHARGE_URL = "$WEB_ROOT_URL/video/purchase?appid=1&version_id=100&qd=xiaopi"

        //获取url地址
        const val GET_URL_URL = "$WEB_ROOT_URL/mobile/video/huoqu.html"

        //app统计
        const val APP_STATES_URL =
            "$ROOT_URL/api/video/appStats?appid=1&version_id=100&qd=xiaopi"

        //获取去水印
        const val WATER_MARK_URL =
            "$ROOT_URL/api/video/deWatermark?appid=1&version_id=100&qd=xiaopi"

        //获取广告
        const val GET_AD_URL =
            "$ROOT_URL/api/getAd?appid=1&version_id=100&qd=xiaopi"

        //获取版本
        const val GET_VERSION_URL =
            "$ROOT_URL/api/getVersion?appid=1&version_id=100&qd=xiaopi"

        //获取验证码
        const val SEND_SMS_URL = "$ROOT_URL/api/sendsms?appid=1&version_id=100&qd=xiaopi"

        //登录
        const val LOGIN_URL = "$ROOT_URL/api/login?appid=1&version_id=100&qd=xiaopi"

        //检测登录状态
        const val CHECK_LOGIN_URL = "$ROOT_URL/api/checkLogin?appid=1&version_id=100&qd=xiaopi"

        //获取客服QQ
        const val GET_KEFUQQ_URL = "$ROOT_URL/api/getKefuQQ?appid=1&version_id=100&qd=xiaopi"

        //注销账号
        const val CANCEL_ACCOUNT_URL = "$ROOT_URL/api/cancelAccount?appid=1&version_id=100&qd=xiaopi"

        //app启动统计
        const val APP_START_STATES_URL = "$ROOT_URL/api/appStartStats?appid=1&version_id=100&qd=xiaopi"
    }

    /**
     * Callers choose clazz to match the endpoint, for example WaterMarkModel for deWatermark. It
     * goes to DisponseDataHandle with the listener, and that handle is the callback given to
     * CommonOkHttpClient.post.
     */
    private fun postRequest(
        url: String,
        params: RequestParams,
        listener: IDisponseDataListener,
        clazz: Class<*>
    ) {
        CommonOkHttpClient.post(
            CommonRequest.createPostRequest(url, params),
            DisponseDataHandle(listener, clazz)
        )
    }

    fun cancelAccount(userId: Int, token: String, listener: IDisponseDataListener) {
        val params = encryPublic(
            mutableMapOf(
                "user_id" to userId.toString(),
                "token" to token
            )
        )
        postRequest(HttpConstants.CANCEL_ACCOUNT_URL, params, listener, CommonModel::class.java)
    }

    /**
     * A null url is sent as the text "null", because Kotlin's toString on a null reference returns
     * that string.
     */
    fun deWatermark(url: String?, userId: Int, token: String, listener: IDisponseDataListener) {
        val params = encryPublic(
            mutableMapOf(
                "url" to url.toString(),
                "user_id" to userId.toString(),
                "token" to token
            )
        )
        postRequest(HttpConstants.WATER_MARK_URL, params, listener, WaterMarkModel::class.java)
    }

    /**
     * Sends no fields, so no encryption step runs.
     */
    fun getKefuQQ(listener: IDisponseDataListener) {
        val params = RequestParams()
        postRequest(HttpConstants.GET_KEFUQQ_URL, params, listener, KefuQQModel::class.java)
    }

    fun checkLogin(userId: Int, token: String, listener: IDisponseDataListener) {
        val params = encryPublic(
            mutableMapOf(
                "user_id" to userId.toString(),
                "token" to token
            )
        )
        postRequest(HttpConstants.CHECK_LOGIN_URL, params, listener, LoginModel::class.java)
    }

    /**
     * JvmStatic lets Java code call HttpsManager.appStates without going through INSTANCE.
     */
    @JvmStatic
    fun appStates(funType: Int, statType: Int, listener: IDisponseDataListener) {
        val user = SharedPreferencesUtils.getUserBean()
        // The saved user is required for every statType. For example, statType 1 sends only
        // function_type and stats_type, yet it still shows the toast and skips the request when no
        // user is stored.
        if (user != null) {
            val params = encryPublic(
                if (statType == 4) mutableMapOf(
                    "function_type" to funType.toString(),
                    "stats_type" to statType.toString(),
                    "user_id" to user.id.toString(),
                    "token" to user.token.toString()
                ) else mutableMapOf(
                    "function_type" to funType.toString(),
                    "stats_type" to statType.toString()
                )
            )
            postRequest(HttpConstants.APP_STATES_URL, params, listener, AppStatesModel::class.java)
        } else {
            Tools.showToast("未登录")
        }
    }

    /**
     * Fire-and-forget form: the result is ignored through a listener that does nothing.
     */
    fun appStates(funType: Int, statType: Int) {
        appStates(funType, statType, object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {
            }

            override fun onFailure(reasonObj: Any?) {
            }
        })
    }

    fun appStartStates(listener: IDisponseDataListener) {
        val params = RequestParams()
        postRequest(HttpConstants.APP_START_STATES_URL, params, listener, CommonModel::class.java)
    }

    fun getVersion(listener: IDisponseDataListener) {
        val params = RequestParams()
        postRequest(HttpConstants.GET_VERSION_URL, params, listener, VersionModel::class.java)
    }

    fun sendSms(phone: String, listener: IDisponseDataListener) {
        val params = encryPublic(
            mutableMapOf(
                "phone" to phone
            )
        )
        postRequest(HttpConstants.SEND_SMS_URL, params, listener, SendsmsModel::class.java)
    }

    fun getAd(adId: Int, hasThird: Int, listener: IDisponseDataListener) {
        val params = encryPublic(
            mutableMapOf(
                "ad_space_id" to adId.toString(),
                "has_third_party" to hasThird.toString()
            )
        )
        postRequest(HttpConstants.GET_AD_URL, params, listener, AdModel::class.java)
    }

    /**
     * With loginType 1 the SMS code is sent. With any other loginType only username and loginType
     * go out, and the code argument is dropped.
     */
    fun login(username: String, code: String, loginType: Int, listener: IDisponseDataListener) {
        val params = encryPublic(
            if (loginType == 1) mutableMapOf(
                "username" to username,
                "code" to code, "loginType" to loginType.toString()
            ) else mutableMapOf(
                "username" to username,
                "loginType" to loginType.toString()
            )
        )
        postRequest(HttpConstants.LOGIN_URL, params, listener, LoginModel::class.java)
    }

    // The JSON body is AES-encrypted with a fresh key; the key is RSA-encrypted and prepended before Base64 encoding.
    private fun encryPublic(map: Map<String, String>): RequestParams {
        // Gson writes the map as a flat JSON object of strings, for example {"phone":"…"} for
        // sendSms.
        val mapData = Gson().toJson(map)
        // A new AES key is generated on every call, so no two requests share a key.
        val aesKey = AESUtils.generateKey().encoded
        // The public key is read from the app's "rsa_public_key.pem" asset on each call, using the
        // application instance from MyApplication.
        val encryByPublicKey =
            RSAUtils.encryptByPublicKey(aesKey, RSAUtils.loadPublicKey(MyApplication.instance().assets.open("rsa_public_key.pem")))
        val post_data = AESUtils.encrypt(mapData, aesKey)
        val params = RequestParams()
        // The byte arrays are joined with the RSA-encrypted key first and the AES ciphertext after
        // it. The server can split them only because RSA output has a fixed length for a given key
        // size.
        params.put("info", Base64Utils.encode(encryByPublicKey + post_data))
        return params
    }
}
