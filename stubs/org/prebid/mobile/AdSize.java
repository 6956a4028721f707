// Stand-in for Prebid Mobile's AdSize: the size a demand request asks for, in dp.
package org.prebid.mobile;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
