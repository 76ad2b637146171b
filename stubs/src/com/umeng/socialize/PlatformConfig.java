// Stand-in for the Umeng social SDK: com.umeng.socialize.PlatformConfig. The app keys are not used.
package com.umeng.socialize;

public final class PlatformConfig {
    private PlatformConfig() {}

    public static void setWeixin(String appId, String appSecret) {}

    public static void setQQZone(String appId, String appKey) {}
}
