// Stand-in for the Pangle (TTAd) ad SDK: com.bytedance.sdk.openadsdk.TTSplashAd. Its view is a blank
// placeholder; once attached to a window it reports onAdShow and, 3 s later, onAdTimeOver. No clicks or skips.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

public class TTSplashAd {
    /** Interaction type 4 is a download ad; this stand-in is a plain landing-page ad. */
    private static final int INTERACTION_TYPE_LANDING_PAGE = 3;
    private static final long SHOW_MS = 3000;

    private final View view;
    private AdInteractionListener listener;

    TTSplashAd(Context context) {
        view = new View(context);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                // Posted: the app sets its listener right after adding the view.
                v.post(() -> {
                    if (listener != null) listener.onAdShow(v, INTERACTION_TYPE_LANDING_PAGE);
                });
                v.postDelayed(() -> {
                    if (listener != null) listener.onAdTimeOver();
                }, SHOW_MS);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {}
        });
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public int getInteractionType() {
        return INTERACTION_TYPE_LANDING_PAGE;
    }

    /** Never called back: the placeholder ad downloads nothing. */
    public void setDownloadListener(TTAppDownloadListener listener) {}

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
