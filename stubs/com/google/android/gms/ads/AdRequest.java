// Stand-in for the Google Mobile Ads SDK's AdRequest: remembers which mediation adapter's extras
// it carries, so the stand-in ads can name that adapter in their ResponseInfo.
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;

public final class AdRequest {
    private final Class<?> adapterClass;
    private final Bundle extras;

    private AdRequest(Builder builder) {
        adapterClass = builder.adapterClass;
        extras = builder.extras;
    }

    /** The adapter whose extras the request carries; without extras, AdMob itself serves it. */
    public String getAdapterClassName() {
        return adapterClass != null ? adapterClass.getName() : AdMobAdapter.class.getName();
    }

    public static final class Builder {
        private Class<?> adapterClass;
        private Bundle extras;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            this.adapterClass = adapterClass;
            this.extras = extras;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
