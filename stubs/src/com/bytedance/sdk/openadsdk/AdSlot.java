// Stand-in for the Pangle (TTAd) ad SDK: com.bytedance.sdk.openadsdk.AdSlot (an ad request description).
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private AdSlot() {}

    public static class Builder {
        public Builder setCodeId(String codeId) { return this; }
        public Builder setExpressViewAcceptedSize(float width, float height) { return this; }
        public Builder setImageAcceptedSize(int width, int height) { return this; }
        public AdSlot build() { return new AdSlot(); }
    }
}
