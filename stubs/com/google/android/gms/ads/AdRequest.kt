// Stand-in for Google Mobile Ads' AdRequest (not served here): an empty request and the load error
// codes passed to the failure callbacks. An object, not a class with a companion, so that Kotlin
// callers can import the codes as com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL; a
// request carries nothing here, so every build() returns this one request.
package com.google.android.gms.ads

object AdRequest {
    const val ERROR_CODE_INTERNAL_ERROR = 0
    const val ERROR_CODE_INVALID_REQUEST = 1
    const val ERROR_CODE_NETWORK_ERROR = 2
    const val ERROR_CODE_NO_FILL = 3

    class Builder {
        fun build() = AdRequest
    }
}
