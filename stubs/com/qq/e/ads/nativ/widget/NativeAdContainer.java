/*
 * Stand-in for the GDT ad SDK (an ad service, not rebuilt here): the frame a unified ad is bound in.
 */
package com.qq.e.ads.nativ.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdContainer extends FrameLayout {
    public NativeAdContainer(Context context) {
        super(context);
    }
}
