// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here
// serves. Only the members WelcomeActivity calls; no ad is ever available.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun setRequestConfiguration(configuration: RequestConfiguration) {}

    fun initialize(context: Context, listener: () -> Unit) {
        // Calls back at once, with no status.
        listener()
    }
}

class RequestConfiguration private constructor() {
    class Builder {
        fun build() = RequestConfiguration()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String) {
    override fun toString() = "LoadAdError(code=$code, message=$message)"
}

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
}
