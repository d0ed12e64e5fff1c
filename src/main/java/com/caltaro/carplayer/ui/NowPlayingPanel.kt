/*
 * Renders a read-only now-playing panel from one MusicPlayerUiState snapshot. The first row shows
 * a transient message or the current file name, plus elapsed and total time. The second row shows
 * a playback chip, the folder being played, and the volume. The panel keeps no state of its own,
 * so each recomposition rereads the state it is given. StatusChip maps the playback enum to a
 * CarChipStyle bundle, and formatTime turns millisecond values into clock strings for the first
 * row.
 */
package com.caltaro.carplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltaro.carplayer.state.MusicPlayerUiState
import com.caltaro.carplayer.state.PlaybackState

/**
 * 正在播放面板：歌名 + 时间 + 状态标签 + 播放器所在文件夹 + 音量。
 */
@Composable
fun NowPlayingPanel(
    state: MusicPlayerUiState,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(CarColors.panel, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Row 1: 歌名 + 时间
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A non-null message takes priority over the file name and hides the title while it is
            // set; with neither, a fixed placeholder shows.
            val displayText = state.message ?: state.currentPlayingFile?.name ?: "尚未播放"
            // The branches follow the same priority order as displayText, so the colour always
            // matches whichever text was chosen.
            val textColor = when {
                state.message != null -> CarColors.accent
                state.currentPlayingFile != null -> CarColors.nowPlayingTitle
                else -> CarColors.textDim
            }
            // weight(1f) gives the title all the width left after the time text, so a long title
            // ellipsizes instead of squeezing the time.
            Text(
                text = displayText,
                color = textColor,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Position and duration are formatted separately, so 65000 and 3725000 ms show as
            // "01:05 / 1:02:05".
            Text(
                text = formatTime(state.currentPosition) + " / " + formatTime(state.duration),
                color = CarColors.text,
                fontSize = 24.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(start = 16.dp),
            )
        }

        // Row 2: 状态标签 + 播放器所在文件夹 + 音量
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusChip(state.playbackState)
            // Falls back from the playing folder to the browsed directory, then to a dash when
            // both are empty; ifEmpty reacts only to empty strings, not blank ones.
            val location = state.playingFolderPath.ifEmpty { state.currentDirectoryPath.ifEmpty { "—" } }
            // StartEllipsis trims the beginning of a long path, so the deepest folder names stay
            // visible.
            Text(
                text = location,
                color = CarColors.textDim,
                fontSize = 20.sp,
                overflow = TextOverflow.StartEllipsis,
                maxLines = 1,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
            )
            // 音量图标 + 文字，静音时用较亮的颜色
            val volColor = if (state.isMuted) CarColors.text else CarColors.textDim
            // The icon has a null contentDescription; the text beside it carries the volume
            // meaning.
            Icon(
                imageVector = if (state.isMuted) Icons.AutoMirrored.Filled.VolumeOff
                              else Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = null,
                tint = volColor,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .size(24.dp),
            )
            // While muted, a fixed label replaces the volume/maxVolume numbers.
            Text(
                text = if (state.isMuted) "静音" else "${state.volume}/${state.maxVolume}",
                color = volColor,
                fontSize = 20.sp,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
    }
}

/**
 * 状态标签：彩色胶囊 + 图标与粗体文字。
 * 颜色来自 CarColors。
 */
@Composable
private fun StatusChip(playbackState: PlaybackState) {
    // Destructuring works because CarChipStyle is a data class whose componentN functions follow
    // declaration order. The when is used as an expression, so it must cover every PlaybackState
    // value, and a new state needs a branch here.
    val (icon, text, bg, fg) = when (playbackState) {
        PlaybackState.PLAYING -> CarChipStyle(Icons.Filled.PlayArrow, "播放中", CarColors.playing, CarColors.onPlaying)
        PlaybackState.PAUSED  -> CarChipStyle(Icons.Filled.Pause, "已暂停", CarColors.active, CarColors.onActive)
        PlaybackState.STOPPED -> CarChipStyle(Icons.Filled.Stop, "停止", CarColors.button, CarColors.textDim)
    }
    Row(
        modifier = Modifier
            .background(bg, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = fg,
            modifier = Modifier.size(22.dp),
        )
        Text(
            text = text,
            color = fg,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
}

/** 状态标签的图标、文字与配色。 */
private data class CarChipStyle(
    val icon: ImageVector,
    val text: String,
    val bg: Color,
    val fg: Color,
)

fun formatTime(ms: Long): String {
    /**
     * Integer division drops sub-second parts, and negative input clamps to zero, so -500 ms shows
     * as "00:00".
     */
    val totalSec = (ms / 1000).coerceAtLeast(0)
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    /**
     * Hours appear only from 3600 s upward and are unpadded: 3725000 ms gives 3725 s, then h=1,
     * m=2, s=5, so "1:02:05". Below an hour, minutes are zero-padded and, because of the modulo,
     * never exceed 59.
     */
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
