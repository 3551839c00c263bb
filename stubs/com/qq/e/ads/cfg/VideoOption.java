/*
 * Stand-in for the GDT ad SDK (an ad service, not rebuilt here): how a bound video plays. The
 * stand-in's video ignores it and always plays once its view is attached.
 */
package com.qq.e.ads.cfg;

public class VideoOption {
    private VideoOption() {
    }

    public static class Builder {
        public Builder setAutoPlayMuted(boolean autoPlayMuted) {
            return this;
        }

        public Builder setEnableUserControl(boolean enableUserControl) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption();
        }
    }
}
