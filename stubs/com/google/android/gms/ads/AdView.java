// Stand-in for the Google Mobile Ads SDK's AdView: a FrameLayout that "loads" without a network,
// answering on the main looper, and reports an impression and a paid event (1.25 USD) once it
// is on screen.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean loaded;
    private boolean impressionPosted;

    public AdView(Context context) {
        super(context);
        // A click on the view counts as a click on the ad.
        setOnClickListener(v -> {
            if (adListener != null) {
                adListener.onAdClicked();
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /** Answers on the main looper: loaded, or failed when the unit id is blank. */
    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                loaded = false;
                responseInfo = null;
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError("Ad unit id is blank", null));
                }
                return;
            }
            loaded = true;
            impressionPosted = false;
            responseInfo = new ResponseInfo(request.getAdapterClassName());
            if (adListener != null) {
                adListener.onAdLoaded();
            }
            if (isAttachedToWindow()) {
                postImpression();
            }
        });
    }

    /** Stops pending callbacks; the view answers nothing after this. */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        loaded = false;
        adListener = null;
        onPaidEventListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            postImpression();
        }
    }

    // One impression and one paid event per loaded ad, the first time it is on screen.
    private void postImpression() {
        if (impressionPosted) {
            return;
        }
        impressionPosted = true;
        mainHandler.post(() -> {
            if (adListener != null) {
                adListener.onAdImpression();
            }
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(new AdValue(1250000L, "USD"));
            }
        });
    }
}
