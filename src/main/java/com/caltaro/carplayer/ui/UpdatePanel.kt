/*
 * Shows a self-update panel whose content depends on one shared `step` state. A `LaunchedEffect`
 * keyed on `checkRun` asks `AppUpdater` for version info and stores `Result` or `Failed`. The
 * download button calls `startDownload`, which runs a coroutine in the composition scope and keeps
 * its `Job` in `downloadJob`. That coroutine posts `Downloading` progress, calls `install`, and
 * then sets `Ready`. `close` is the single exit path, for both the close button and system back,
 * and it cancels any running download before calling `onClose`.
 */
package com.caltaro.carplayer.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltaro.carplayer.update.AppUpdater
import com.caltaro.carplayer.update.UpdateInfo

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 自更新面板。
 *
 * 流程：開啟即查網站版本 → 有新版顯示「下載並安裝」→ 下載（進度條）→ 呼叫系統
 * 安裝。安裝不靜默，系統會要求許可；首次授權後須返回本 App 再按一次「安裝」。
 *
 * 網路錯誤不 crash：每步都包 try/catch，失敗只顯示文字。
 */
@Composable
fun UpdatePanel(onClose: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // `remember` keeps one `AppUpdater` across recompositions, so the check, the download and the
    // install all use the same instance.
    val updater = remember { AppUpdater(context) }
    val scope = rememberCoroutineScope()

    val step = remember { mutableStateOf<UpdateStep>(UpdateStep.Checking) }
    var checkRun by remember { mutableIntStateOf(0) } // 遞增觸發重新檢查
    // Shared by `close` and `startDownload` so that either one can cancel the running download.
    val downloadJob = remember { mutableStateOf<Job?>(null) }

    // 進入面板（與重新檢查）後背景檢查版本；例外收斂成 Failed，不 crash。
    LaunchedEffect(checkRun) {
        // Resets to `Checking` on every run, so a recheck from `Result`, `Failed` or `Ready` shows
        // progress again; a new `checkRun` value also cancels the previous check.
        step.value = UpdateStep.Checking
        try {
            val info = updater.check()
            step.value = UpdateStep.Result(info)
        } catch (e: CancellationException) {
            // Rethrown so that leaving the composition, or re-keying the effect, cancels the check
            // instead of reporting it as `Failed`.
            throw e
        } catch (e: Exception) {
            // When the exception has no message, the class simple name is shown instead, so the
            // text is never empty.
            step.value = UpdateStep.Failed("無法連線到更新網站：${e.message ?: e.javaClass.simpleName}")
        }
    }

    // 退出（×／系統返回）一律經此：先取消進行中的下載 Job 再關面板，避免繼續運行。
    val close = remember(onClose) { { downloadJob.value?.cancel(); onClose() } }
    // 系統返回鍵也走 close。
    BackHandler(onBack = close)

    // 內容區佔滿剩餘高度，各步驟狀態都放在同一個捲動欄；底部為按鈕列。
    Column(
        modifier = modifier.background(CarColors.background).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // `weight(1f)` gives this panel all the height left after the 72dp button row below.
        ListPanel(
            title = "檢查更新",
            subtitle = "目前版本 ${updater.currentVersion}",
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Covers all five `UpdateStep` cases; each one renders only from the data stored
                // in its variant.
                when (val s = step.value) {
                    UpdateStep.Checking -> InfoText("檢查中…", big = false)
                    is UpdateStep.Failed -> InfoText(s.message, big = false)
                    is UpdateStep.Result -> {
                        if (s.info.updateAvailable) {
                            InfoText("有新版本 ${s.info.latestVersion}", big = true)
                        } else {
                            // An empty `latestVersion` is shown as "-".
                            InfoText("已是最新版本（網站版本 ${s.info.latestVersion.ifEmpty { "-" }}）", big = true)
                        }
                        Notes(s.info.releaseNotes)
                    }
                    is UpdateStep.Downloading -> {
                        // `progress` is a fraction from 0 to 1; `toInt` truncates, so 0.375
                        // displays as 37%.
                        InfoText("下載 ${s.info.latestVersion} … ${(s.progress * 100).toInt()}%", big = true)
                        LinearProgressIndicator(
                            progress = { s.progress },
                            modifier = Modifier.fillMaxWidth().height(12.dp),
                            color = CarColors.accent,
                            trackColor = CarColors.track,
                        )
                    }
                    is UpdateStep.Ready -> {
                        InfoText("下載完成，請在系統畫面按「安裝」", big = true)
                        InfoText("若跳到「安裝不明應用程式」設定，請允許後返回，再按「安裝」。", big = false)
                        Notes(s.info.releaseNotes)
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().height(72.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // 重新檢查：任何非進行中狀態皆可（Result / Failed / Ready）。
            val canRecheck = step.value !is UpdateStep.Checking && step.value !is UpdateStep.Downloading
            NavButton(Icons.Filled.Refresh, "重新檢查", canRecheck, onClick = {
                if (step.value !is UpdateStep.Checking && step.value !is UpdateStep.Downloading) checkRun++
            }, modifier = Modifier.weight(1f))
            NavButton(Icons.Filled.Close, "關閉", true, onClick = close, modifier = Modifier.weight(1f))
            // The third button becomes "安裝" in `Ready`; in every other step it is download,
            // enabled only for a `Result` that reports an update.
            when (val s = step.value) {
                is UpdateStep.Ready -> NavButton(Icons.Filled.Download, "安裝", true, onClick = {
                    install(updater, s.apk)
                }, modifier = Modifier.weight(1.4f))
                else -> {
                    // Null in `Checking`, `Failed` and `Downloading`, and in a `Result` with no
                    // update, which disables the button.
                    val avail = (step.value as? UpdateStep.Result)?.info?.takeIf { it.updateAvailable }
                    NavButton(Icons.Filled.Download, "下載並安裝", avail != null, onClick = {
                        avail?.let { startDownload(scope, downloadJob, updater, step, it) }
                    }, modifier = Modifier.weight(1.4f))
                }
            }
        }
    }
}

/** 面板內文字；big=true 為標題字級。 */
@Composable
private fun InfoText(text: String, big: Boolean = false) {
    Text(
        text = text,
        color = CarColors.text,
        fontSize = if (big) 24.sp else 18.sp,
        fontWeight = if (big) FontWeight.Bold else FontWeight.Normal,
    )
}

@Composable
private fun Notes(notes: String) {
    // Blank notes render nothing at all.
    if (notes.isBlank()) return
    Text(text = notes.trim(), color = CarColors.textDim, fontSize = 18.sp)
}

/** 若允許「安裝不明應用程式」就直接起安裝，否則先帶去設定頁授權。 */
private fun install(updater: AppUpdater, apk: File) {
    // Without install permission this only opens the settings page; the user then returns and
    // presses install from the `Ready` step, which runs this check again.
    if (updater.canInstall()) updater.install(apk) else updater.openInstallPermissionSettings()
}

/** 取消前一個下載後重新下載；完成即呼叫安裝並切到 Ready。 */
private fun startDownload(
    scope: CoroutineScope,
    downloadJob: MutableState<Job?>,
    updater: AppUpdater,
    step: MutableState<UpdateStep>,
    info: UpdateInfo,
) {
    // Cancels any earlier download first, so two coroutines never write progress to `step` at the
    // same time.
    downloadJob.value?.cancel()
    downloadJob.value = scope.launch {
        // Sets 0% before the first progress report, so the bar appears right away.
        step.value = UpdateStep.Downloading(info, 0f)
        try {
            // Each progress report replaces `step` with a new `Downloading` carrying the same
            // info, for example 0.5 shows 50%.
            val apk = updater.download(info) { p -> step.value = UpdateStep.Downloading(info, p) }
            // Install starts as soon as the file arrives; `Ready` is set afterwards even when only
            // the settings page opened, so the install button can retry with the same apk.
            install(updater, apk)
            step.value = UpdateStep.Ready(info, apk)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from `close` or a new download ends the coroutine
            // without showing a failure.
            throw e
        } catch (e: Exception) {
            // A failed download becomes `Failed`, which enables recheck again; download stays
            // disabled until a new `Result` arrives.
            step.value = UpdateStep.Failed("下載失敗：${e.message ?: e.javaClass.simpleName}")
        }
    }
}
