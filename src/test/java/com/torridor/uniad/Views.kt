package com.torridor.uniad

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Taps the first view under root whose text is [text]; false when there is none. */
fun tap(root: View, text: String): Boolean {
    if (root is TextView && root.text.toString() == text) return root.performClick()
    if (root is ViewGroup) {
        for (i in 0 until root.childCount) if (tap(root.getChildAt(i), text)) return true
    }
    return false
}
