/*
 * Draws the touch control grid of a car music player as six equal rows of two equal buttons.
 * ControlPanel reads MusicPlayerUiState only to choose each button's Highlight, and every tap goes
 * straight to the matching callback in ControlActions. ButtonRow splits the space by weight, and
 * ControlButton turns a Highlight into colors from CarColors and draws an icon above a label. No
 * state is kept here, so a new state passed on recomposition refreshes the highlights.
 */
package com.caltaro.carplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.DriveFileMoveRtl
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltaro.carplayer.state.MusicPlayerUiState
import com.caltaro.carplayer.state.PlaybackState

/**
 * Used both between rows and between the two cells of a row, so the gaps match in both directions.
 */
private val GAP = 6.dp
private val BUTTON_FONT_SIZE = 20.sp
/**
 * Slightly larger than the font size so that labels split by a newline into two lines fit without
 * overlapping.
 */
private val BUTTON_LINE_HEIGHT = 22.sp

/**
 * Six-row, two-column control grid. The six rows share the full panel height equally.
 * Rows from top to bottom:
 *   row1: 小聲 / 大聲
 *   row2: 檢查更新 / 選 Top 資料夾
 *   row3: 隨機播放 / 循環播放
 *   row4: 暫停 / 播放
 *   row5: 下個目錄 / 上個目錄
 *   row6: 下一首 / 上一首
 */
@Composable
fun ControlPanel(
    state: MusicPlayerUiState,
    actions: ControlActions,
    modifier: Modifier = Modifier,
) {
    // Any playback state other than PAUSED or PLAYING leaves both the pause and play buttons
    // unhighlighted.
    val isPaused = state.playbackState == PlaybackState.PAUSED
    val isPlaying = state.playbackState == PlaybackState.PLAYING

    // Filling the height lets the row weights share it out: with a 600dp panel, the five 6dp gaps
    // take 30dp and each of the six rows gets 95dp.
    Column(
        modifier = modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(GAP),
        horizontalAlignment = Alignment.Start,
    ) {
        ButtonRow(
            left = { m -> ControlButton(Icons.AutoMirrored.Filled.VolumeDown, "小聲", actions.onVolumeDown, m) },
            right = { m -> ControlButton(Icons.AutoMirrored.Filled.VolumeUp, "大聲", actions.onVolumeUp, m) },
        )
        ButtonRow(
            left = { m -> ControlButton(Icons.Filled.SystemUpdate, "檢查\n更新", actions.onCheckUpdate, m) },
            right = { m -> ControlButton(Icons.Filled.FolderOpen, "選 Top\n資料夾", actions.onSelectTopFolder, m) },
        )
        ButtonRow(
            left = { m -> ControlButton(Icons.Filled.Shuffle, "隨機\n播放", actions.onShuffle, m, if (state.isShuffleEnabled) Highlight.ACTIVE else Highlight.NONE) },
            right = { m -> ControlButton(Icons.Filled.Repeat, "循環\n播放", actions.onRepeat, m, if (state.isRepeatEnabled) Highlight.ACTIVE else Highlight.NONE) },
        )
        // Play uses its own PLAYING highlight rather than ACTIVE, so active playback shows colors
        // distinct from the pause, shuffle and repeat toggles.
        ButtonRow(
            left = { m -> ControlButton(Icons.Filled.Pause, "暫停", actions.onPause, m, if (isPaused) Highlight.ACTIVE else Highlight.NONE) },
            right = { m -> ControlButton(Icons.Filled.PlayArrow, "播放", actions.onPlay, m, if (isPlaying) Highlight.PLAYING else Highlight.NONE) },
        )
        ButtonRow(
            left = { m -> ControlButton(Icons.Filled.DriveFileMove, "下個\n目錄", actions.onNextFolder, m) },
            right = { m -> ControlButton(Icons.Filled.DriveFileMoveRtl, "上個\n目錄", actions.onPreviousFolder, m) },
        )
        ButtonRow(
            left = { m -> ControlButton(Icons.Filled.SkipNext, "下一首", actions.onNextTrack, m) },
            right = { m -> ControlButton(Icons.Filled.SkipPrevious, "上一首", actions.onPreviousTrack, m) },
        )
    }
}

/**
 * Defined on ColumnScope because weight(1f) is only available inside a Column, and it gives every
 * row the same share of the panel height.
 */
@Composable
private fun ColumnScope.ButtonRow(
    left: @Composable (Modifier) -> Unit,
    right: @Composable (Modifier) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f),
        horizontalArrangement = Arrangement.spacedBy(GAP),
        verticalAlignment = Alignment.Top,
    ) {
        // Both cells get equal weight after the gap, so a 300dp row gives each 147dp. The modifier
        // is passed into the slot so that ControlButton applies it to its outer Box.
        left(Modifier.weight(1f).fillMaxHeight())
        right(Modifier.weight(1f).fillMaxHeight())
    }
}

@Composable
private fun ControlButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    highlight: Highlight = Highlight.NONE,
) {
    // For ACTIVE and PLAYING the border uses the fill color, so no separate outline shows. Only
    // NONE draws a distinct border.
    val (background, foreground, border) = when (highlight) {
        Highlight.NONE -> Triple(CarColors.button, CarColors.text, CarColors.border)
        Highlight.ACTIVE -> Triple(CarColors.active, CarColors.onActive, CarColors.active)
        Highlight.PLAYING -> Triple(CarColors.playing, CarColors.onPlaying, CarColors.playing)
    }
    val shape = RoundedCornerShape(12.dp)
    // Background, border and clickable come before padding, so the whole rounded area, including
    // the 4dp inset, responds to taps. The padding only pushes the content inward.
    Box(
        modifier = modifier
            .background(background, shape)
            .border(2.dp, border, shape)
            .clickable(onClick = onClick)
            .padding(4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The label text below names the button, so the icon has no description of its own.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = foreground,
            )
            // At most two lines are shown, and labels containing a newline use exactly both.
            Text(
                text = label,
                color = foreground,
                fontSize = BUTTON_FONT_SIZE,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = BUTTON_LINE_HEIGHT,
                maxLines = 2,
            )
        }
    }
}
