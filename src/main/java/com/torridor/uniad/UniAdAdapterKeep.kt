/*
 * The mediation SDK finds its network adapters by class name, so nothing in the app refers to them
 * and a shrinker would leave them out. touch() loads each adapter class by name, which keeps them;
 * a missing one is only logged, never thrown into the bridge.
 */
package com.torridor.uniad

import android.util.Log

internal object UniAdAdapterKeep {
    private val ADAPTER_CLASSES = listOf(
        "io.dcloud.openapi.poly.adapter.gdt.GDTFeedAOLLoader",
        "io.dcloud.openapi.poly.adapter.gdt.GDTFeedAOLEntry"
    )

    fun touch() {
        ADAPTER_CLASSES.forEach {
            try {
                Class.forName(it)
            } catch (t: Throwable) {
                Log.w("UniAdAdapterKeep", "[adapter_missing] $it", t)
            }
        }
    }
}
