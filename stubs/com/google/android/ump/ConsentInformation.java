// Stand-in for Google's User Messaging Platform ConsentInformation: ads may be requested unless a
// test has said that consent is required (and none is ever given here).
package com.google.android.ump;

public final class ConsentInformation {
    static final ConsentInformation INSTANCE = new ConsentInformation();

    private static volatile boolean consentRequired;

    private ConsentInformation() {
    }

    /** Test hook: true makes canRequestAds() false until it is set back to false. */
    public static void setConsentRequiredForTest(boolean required) {
        consentRequired = required;
    }

    public boolean canRequestAds() {
        return !consentRequired;
    }
}
