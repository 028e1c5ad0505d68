/*
 * Process-wide holders assigned from outside. Reading one before it is set throws
 * UninitializedPropertyAccessException.
 */
package com.github.kr328.clash.common

import android.app.Application
import android.content.Intent

object Global {
    lateinit var application: Application
    lateinit var openMainIntent: () -> Intent
    lateinit var openIssuedIntent: () -> Intent
}
