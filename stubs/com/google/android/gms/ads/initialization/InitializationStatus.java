// Stand-in for the Google Mobile Ads SDK's InitializationStatus: the result of MobileAds.initialize
// (the callers read nothing from it).
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
