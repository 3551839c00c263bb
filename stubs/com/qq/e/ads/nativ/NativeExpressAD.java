/*
 * Stand-in for the GDT ad SDK (an ad service, not rebuilt here): serves express ad views for a
 * numeric slot id; the answer comes on the main looper.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeExpressAD {
    public interface NativeExpressADListener {
        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);

        void onADLoaded(List<NativeExpressADView> list);

        void onNoAD(AdError error);

        void onRenderFail(NativeExpressADView view);

        void onRenderSuccess(NativeExpressADView view);
    }

    private final Context context;
    private final ADSize size;
    private final String posId;
    private final NativeExpressADListener listener;

    public NativeExpressAD(Context context, ADSize size, String posId, NativeExpressADListener listener) {
        this.context = context;
        this.size = size;
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * The real SDK requests ads from its servers. This stub builds count views locally on the next
     * main-looper turn, with fixed eCPMs of 100, 200, 300 and so on.
     */
    public void loadAD(int count) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdError error = NativeUnifiedAD.checkPosId(posId);
            if (error != null) {
                listener.onNoAD(error);
                return;
            }
            List<NativeExpressADView> views = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                views.add(new NativeExpressADView(context, size, listener, NativeUnifiedAD.ecpm(i)));
            }
            listener.onADLoaded(views);
        });
    }
}
