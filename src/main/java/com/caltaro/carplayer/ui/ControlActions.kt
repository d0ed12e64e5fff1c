package com.caltaro.carplayer.ui

// 控制列按鈕動作
class ControlActions(
    val onVolumeDown: () -> Unit,
    val onVolumeUp: () -> Unit,
    val onCheckUpdate: () -> Unit,
    val onSelectTopFolder: () -> Unit,
    val onShuffle: () -> Unit,
    val onRepeat: () -> Unit,
    val onPause: () -> Unit,
    val onPlay: () -> Unit,
    val onNextFolder: () -> Unit,
    val onPreviousFolder: () -> Unit,
    val onNextTrack: () -> Unit,
    val onPreviousTrack: () -> Unit,
)
