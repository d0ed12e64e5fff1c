package com.caltaro.carplayer.update

/** What the update site offers, compared with the installed version. */
data class UpdateInfo(
    val latestVersion: String,
    val updateAvailable: Boolean,
    val releaseNotes: String,
    val apkUrl: String,
)
