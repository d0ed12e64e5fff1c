package com.caltaro.carplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Launches the app as soon as the head unit finishes booting, so the screen
 * shows the player without any tapping.
 *
 * Caveats (inherent to Android):
 *  - Stock Android blocks background activity starts, so the launch may be
 *    refused on some builds; failures are ignored.
 *  - Some OEM firmwares use a custom boot action; common ones are listed below.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Every other broadcast delivered here is ignored, so only the listed boot actions launch
        // the player.
        if (intent.action !in BOOT_ACTIONS) return

        val launch = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required when starting an activity from a receiver context; SINGLE_TOP
            // avoids stacking a second copy.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        }
        runCatching { context.startActivity(launch) }
    }

    private companion object {
        val BOOT_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
        )
    }
}
