package com.eldevan.honortimeguard

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun app(): TimeGuardApp = RuntimeEnvironment.getApplication() as TimeGuardApp

/**
 * The app writes from its own IO coroutines and posts back to the main looper: this runs the
 * looper and asks again until the block gives a value.
 */
fun <T : Any> eventually(block: suspend () -> T?): T {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { block() }?.let { return it }
        Thread.sleep(25)
    }
    throw AssertionError("not reached in time")
}
