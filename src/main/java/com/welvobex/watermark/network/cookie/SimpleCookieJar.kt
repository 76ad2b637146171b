package com.welvobex.watermark.network.cookie

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * @Description cookie 管理
 */
class SimpleCookieJar : CookieJar {
    /**
     * Holds every received cookie in memory only, so cookies last only as long as this jar does.
     */
    private val allCookies: MutableList<Cookie> = ArrayList()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl?, cookies: List<Cookie>?) {
        // A cookie with the same name, domain and path replaces the one saved before.
        allCookies.removeAll { old -> cookies!!.any { it.name() == old.name() && it.domain() == old.domain() && it.path() == old.path() } }
        allCookies.addAll(cookies!!)
    }

    /**
     * Returns only the cookies that Cookie.matches accepts for this url, in the order they were
     * saved.
     */
    @Synchronized
    override fun loadForRequest(url: HttpUrl?): List<Cookie> {
        val list: MutableList<Cookie> = ArrayList()
        for (cookie: Cookie in allCookies) {
            if (cookie.matches(url)) {
                list.add(cookie)
            }
        }
        return list
    }
}
