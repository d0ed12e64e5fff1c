/*
 * Sealed states of the update flow, so a when over UpdateStep can cover all five cases without an
 * else branch.
 */
package com.caltaro.carplayer.ui

import com.caltaro.carplayer.update.UpdateInfo
import java.io.File

// 更新檢查流程狀態
sealed interface UpdateStep {
    data object Checking : UpdateStep
    data class Result(val info: UpdateInfo) : UpdateStep
    data class Downloading(val info: UpdateInfo, val progress: Float) : UpdateStep
    data class Ready(val info: UpdateInfo, val apk: File) : UpdateStep
    data class Failed(val message: String) : UpdateStep
}
