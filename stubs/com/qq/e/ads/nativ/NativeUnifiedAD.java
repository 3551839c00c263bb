/*
 * Stand-in for the GDT ad SDK (an ad service, not rebuilt here): serves unified ad data for a
 * numeric slot id on the main looper. Served ads take the pattern types in turn (video, two images,
 * three images, one image, other), and every second one is an app ad.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeUnifiedAD {
    private static final int[] PATTERN_TYPES = {2, 1, 3, 4, 0};

    private final String posId;
    private final NativeADUnifiedListener listener;

    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadData(int count) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdError error = checkPosId(posId);
            if (error != null) {
                listener.onNoAD(error);
                return;
            }
            List<NativeUnifiedADData> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                list.add(new NativeUnifiedADData(posId, i, PATTERN_TYPES[i % PATTERN_TYPES.length], i % 2 == 1, ecpm(i)));
            }
            listener.onADLoaded(list);
        });
    }

    static AdError checkPosId(String posId) {
        try {
            Long.parseLong(posId);
            return null;
        } catch (NumberFormatException e) {
            return new AdError(4002, "slot id is not a number: " + posId);
        }
    }

    static int ecpm(int index) {
        return 100 * (index + 1);
    }
}
