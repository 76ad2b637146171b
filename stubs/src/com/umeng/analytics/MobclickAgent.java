// Stand-in for the Umeng analytics SDK: com.umeng.analytics.MobclickAgent. Records and sends nothing.
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {
    private MobclickAgent() {}

    public enum PageMode { AUTO }

    public static void setPageCollectionMode(PageMode mode) {}

    public static void onResume(Context context) {}

    public static void onPause(Context context) {}
}
