/*
 * Fixed, fully opaque ARGB colours for the interface, built on a dark gray scale with light text
 * and paired on-colours for filled highlights.
 */
package com.caltaro.carplayer.ui

import androidx.compose.ui.graphics.Color

// 介面色板
object CarColors {
    val background = Color(0xFF0E0E0E)
    val panel      = Color(0xFF1A1A1A)
    val button     = Color(0xFF2A2A2A)
    val border     = Color(0xFF444444)
    val text       = Color(0xFFF2F2F2)
    val textDim    = Color(0xFF9E9E9E)
    val accent     = Color(0xFFCFCFCF)
    val track      = Color(0xFF3A3A3A)
    /**
     * The light fill needs the near-black onActive for its text.
     */
    val active     = Color(0xFFD9D9D9)   // 選取
    val onActive   = Color(0xFF111111)
    /**
     * The white onPlaying keeps text readable on this green fill.
     */
    val playing    = Color(0xFF2EA043)   // 播放
    val onPlaying  = Color(0xFFFFFFFF)
    // 排隊區當前曲目標題
    val nowPlayingTitle = Color(0xFFFFE030)
    // 列播放中（非游標）高亮列底
    val playingRow = Color(0xFF1F4D2B)
    // 左欄所選資料夾列：黃底＋黑字
    val selectedFolderRow = Color(0xFFFFE030)
    /**
     * Dark text, because selectedFolderRow is a bright yellow.
     */
    val onSelectedFolderRow = Color(0xFF111111)
    // 左欄含「正在播放曲目」的資料夾列底色
    val playingFolderRow = Color(0xFF3F3F3F)
}
