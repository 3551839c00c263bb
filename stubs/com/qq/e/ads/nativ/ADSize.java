/*
 * Stand-in for the GDT ad SDK (an ad service, not rebuilt here): an express ad's size in dp; -2 as
 * the height lets the ad choose it.
 */
package com.qq.e.ads.nativ;

public class ADSize {
    private final int width;
    private final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
