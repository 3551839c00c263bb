/*
 * Initialises the GDT SDK with the app id once per process; later calls do nothing. Starting the
 * SDK is left to GDTFeedAOLLoader.load().
 */
package io.dcloud.openapi.poly.adapter.gdt;

import android.content.Context;

import com.qq.e.comm.managers.GDTAdSdk;

class GDTInit {
    private static final GDTInit INSTANCE = new GDTInit();
    private boolean initialized;

    public static GDTInit getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, String appId) {
        if (this.initialized) {
            return;
        }
        GDTAdSdk.init(context.getApplicationContext(), appId);
        this.initialized = true;
    }
}
