/*
 * Stand-in for the GDT ad SDK (an ad service, not rebuilt here): an express ad that renders itself
 * as a tappable ad area and a Close button, and counts as exposed once attached to a window.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

public class NativeExpressADView extends FrameLayout {
    private final ADSize size;
    private final NativeExpressAD.NativeExpressADListener listener;
    private final int ecpm;
    private int bidECPM;
    private boolean exposed;
    private boolean destroyed;

    NativeExpressADView(Context context, ADSize size, NativeExpressAD.NativeExpressADListener listener, int ecpm) {
        super(context);
        this.size = size;
        this.listener = listener;
        this.ecpm = ecpm;
    }

    /**
     * The real SDK renders the served ad creative, while this stub only adds a placeholder area
     * and a Close button. It fails only when the view is destroyed or the width is zero.
     */
    public void render() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || size.getWidth() == 0) {
                listener.onRenderFail(this);
                return;
            }
            TextView area = new TextView(getContext());
            area.setText("Ad");
            area.setTextColor(Color.BLACK);
            area.setBackgroundColor(Color.rgb(129, 199, 132));
            area.setGravity(Gravity.CENTER);
            area.setOnClickListener(v -> listener.onADClicked(this));
            addView(area, new LayoutParams(-1, -1));
            Button close = new Button(getContext());
            close.setText("Close");
            close.setOnClickListener(v -> listener.onADClosed(this));
            addView(close, new LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
            listener.onRenderSuccess(this);
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!exposed && !destroyed) {
            exposed = true;
            listener.onADExposure(this);
        }
    }

    public int getECPM() {
        return ecpm;
    }

    public void setBidECPM(int price) {
        bidECPM = price;
    }

    /**
     * This stub only logs the notice, whereas the real SDK reports the bid result to its ad
     * server.
     */
    public void sendWinNotification(Map<String, Object> notice) {
        Log.i("GDT", "win " + notice + " bidECPM=" + bidECPM);
    }

    public void sendLossNotification(Map<String, Object> notice) {
        Log.i("GDT", "loss " + notice);
    }

    public boolean isValid() {
        return !destroyed;
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
