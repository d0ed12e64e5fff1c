/*
 * Two fixed lazy-list item lambdas that show empty-state hint text; they capture nothing, so one
 * instance serves every use.
 */
package com.caltaro.carplayer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// 瀏覽面板中不捕獲狀態的清單項目
internal object BrowserPanelHints {

    val noTopFolderHint: @Composable LazyItemScope.() -> Unit = {
        EmptyHint("請按「選 Top 資料夾」")
    }

    val noSubfolderHint: @Composable LazyItemScope.() -> Unit = {
        EmptyHint("(沒有子目錄)")
    }
}
