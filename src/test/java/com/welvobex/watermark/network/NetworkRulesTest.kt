/*
 * Checks the network layer against the stub server. It covers which fields HttpsManager sends for
 * login and app stats, how CommonJsonCallback reports empty, mismatched and error replies, and
 * which cookies SimpleCookieJar returns for a URL. Reply keeps whatever reaches either listener
 * method and waits until it is set; failure() reads it as an OkHttpException's code and message.
 */
package com.welvobex.watermark.network

import com.welvobex.watermark.AppTest
import com.welvobex.watermark.TestSupport
import com.welvobex.watermark.network.cookie.SimpleCookieJar
import com.welvobex.watermark.network.exception.OkHttpException
import com.welvobex.watermark.network.https.HttpsManager
import com.welvobex.watermark.network.https.HttpsManager.HttpConstants.GET_KEFUQQ_URL
import com.welvobex.watermark.network.listener.IDisponseDataListener
import com.welvobex.watermark.network.request.CommonRequest
import com.welvobex.watermark.network.request.RequestParams
import com.welvobex.watermark.network.response.CommonJsonCallback
import com.welvobex.watermark.ui.model.CommonModel
import com.xiaopi.watermark.network.listener.DisponseDataHandle
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class NetworkRulesTest : AppTest() {
    /** Keeps what reaches the listener. */
    private class Reply : IDisponseDataListener {
        var value: Any? = null
        override fun onSuccess(resultObj: Any?) { value = resultObj }
        override fun onFailure(reasonObj: Any?) { value = reasonObj }
        fun await() = apply { TestSupport.waitFor { value != null } }
        fun failure() = (value as OkHttpException).let { it.code to it.msg }
    }

    /** A model whose info is a list, where the server sends an object. */
    private class ListInfo(val info: List<Long>)

    @Test
    fun httpsManager_codeOnlyForPhoneLoginUserOnlyForSaveStats() {
        val noUser = Reply()
        /**
         * Counts earlier appStats requests, so only the ones this test makes are compared.
         */
        val sent = server.received("appStats").size
        HttpsManager.appStates(2, 4, noUser)
        /**
         * With no stored user, the save-stats call shows a toast instead of sending, and its
         * listener is never called, as the last assert checks.
         */
        assertEquals("未登录", ShadowToast.getTextOfLatestToast())

        val user = TestSupport.login("13900030021")
        /**
         * Login type 1 sends username, code and loginType; the type 2 call below sends no code
         * field even though it is given one.
         */
        assertEquals(setOf("username", "code", "loginType"), server.received("login").last().keys)
        Reply().also { HttpsManager.login("tb-platform-uid", "1234", 2, it) }.await()
        assertEquals(mapOf("username" to "tb-platform-uid", "loginType" to "2"), server.received("login").last())

        Reply().also { HttpsManager.appStates(2, 1, it) }.await()
        Reply().also { HttpsManager.appStates(2, 4, it) }.await()
        /**
         * Stats type 1 goes out without user fields, while type 4 carries the stored user's id and
         * token.
         */
        assertEquals(listOf(mapOf("function_type" to "2", "stats_type" to "1"),
            mapOf("function_type" to "2", "stats_type" to "4", "user_id" to "${user.id}", "token" to user.token)),
            server.received("appStats").drop(sent))
        assertEquals(null, noUser.value)
    }

    @Test
    fun commonJsonCallback_emptyBodyReplyOfAnotherShapeAndErrorPage() {
        val empty = Reply()
        val response = Response.Builder().request(Request.Builder().url(GET_KEFUQQ_URL).build()).protocol(Protocol.HTTP_1_1)
            .code(200).message("OK").body(ResponseBody.create(null, " ")).build()
        // A blank body, fed straight to the callback, fails with code -1 and an empty message.
        CommonJsonCallback(DisponseDataHandle(empty, CommonModel::class.java)).onResponse(null, response)
        assertEquals(-1 to "", empty.await().failure())

        val wrongShape = Reply()
        CommonOkHttpClient.post(CommonRequest.createPostRequest(GET_KEFUQQ_URL, RequestParams()), DisponseDataHandle(wrongShape, ListInfo::class.java))
        // A reply that arrives but doesn't fit ListInfo fails with -2 and the message "ok".
        assertEquals(-2 to "ok", wrongShape.await().failure())

        val errorPage = Reply()
        server.failing += "getKefuQQ"
        CommonOkHttpClient.post(CommonRequest.createPostRequest(GET_KEFUQQ_URL, RequestParams()), DisponseDataHandle(errorPage, CommonModel::class.java))
        // With getKefuQQ set to fail on the stub server, the reply fails with -3; only the code is
        // checked.
        assertEquals(-3, errorPage.await().failure().first)
    }

    @Test
    fun cookieJar_returnsOnlyMatchingCookiesInSavedOrder() {
        val jar = SimpleCookieJar()
        // Each cookie is parsed against the URL it came from, so one without a Path takes its
        // default path from that URL: b gets /api.
        fun save(url: String, vararg cookies: String) = HttpUrl.get(url).let { u -> jar.saveFromResponse(u, cookies.map { Cookie.parse(u, it)!! }) }
        fun names(url: String) = jar.loadForRequest(HttpUrl.get(url)).map { it.name() }
        save("https://api.watermark.example/api/login", "a=1; Path=/", "b=2")
        save("https://m.watermark.example/", "c=3")
        save("https://api.watermark.example/", "d=4; Path=/files", "e=5; Path=/api")
        // For /api/getAd, a (/), b (/api) and e (/api) match, d (/files) doesn't, and c belongs to
        // another host.
        assertEquals(listOf("a", "b", "e"), names("https://api.watermark.example/api/getAd"))
        assertEquals(listOf("a", "d"), names("https://api.watermark.example/files/x.png"))
        assertEquals(listOf("c"), names("https://m.watermark.example/mobile/video/xieyi.html"))
    }
}
