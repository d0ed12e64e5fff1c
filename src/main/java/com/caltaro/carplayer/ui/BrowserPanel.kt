/*
 * Builds the music browser as two equal panels side by side: folders with navigation buttons on
 * the left, audio files on the right. Both panels only read MusicPlayerUiState and report taps
 * through callbacks, so any change to what is listed must come back through a new state. Each list
 * sits inside ScrollableList, which adds a touch scrollbar that estimates total content height
 * from the rows currently visible. ListPanel, ListRow and NavButton give both panels the same
 * frame, row and button styling.
 */
package com.caltaro.carplayer.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltaro.carplayer.filesystem.AudioFile
import com.caltaro.carplayer.state.FolderItem
import com.caltaro.carplayer.state.MusicPlayerUiState
import com.caltaro.carplayer.state.pathOf

import kotlinx.coroutines.launch

/** 捲動到目前選取的資料夾列時，其上方保留幾列。 */
private const val SELECTED_ROWS_ABOVE = 2
/**
 * The touch area is wider than the drawn track, and the track is centred in it: (28 - 10) / 2
 * leaves 9dp on each side.
 */
private val SCROLLBAR_TOUCH_WIDTH = 28.dp
private val SCROLLBAR_WIDTH = 10.dp

@Composable
fun BrowserPanel(
    state: MusicPlayerUiState,
    onFolderClick: (FolderItem) -> Unit,
    onFileClick: (AudioFile) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both panels take weight 1f, so they split the width equally after the 8dp gap.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FolderList(state, onFolderClick, Modifier.weight(1f).fillMaxHeight())
        FileList(state, onFileClick, Modifier.weight(1f).fillMaxHeight())
    }
}

@Composable
private fun FolderList(
    state: MusicPlayerUiState,
    onClick: (FolderItem) -> Unit,
    modifier: Modifier,
) {
    // The scroll state is keyed on the listed path, so each directory opens scrolled to the top,
    // including when you come back to one you already left.
    val path = pathOf(state.folderListDirectory); val listState = remember(path) { LazyListState() }
    // The playing folder is kept only when it is strictly deeper than the listed directory and
    // begins with it. For example, listed [A, B] and playing [A, B, C, D] is kept, while playing
    // [A, B] or [A, X, C] gives null.
    val depth = state.folderListDirectory.size; val playingFolder = state.playingFolder.takeIf { it.size > depth && it.take(depth) == state.folderListDirectory }
    // playingChildId is the listed child that leads toward the playing folder, shown in the accent
    // colour. currentId is the last element of currentDirectory, shown in bold.
    val playingChildId = playingFolder?.get(depth)?.path; val currentId = state.currentDirectory.lastOrNull()?.path
    // indexOfFirst gives -1 when no Folder row matches selectedFolderId.
    val selectedIndex = state.folderList.indexOfFirst { it is FolderItem.Folder && it.ref.path == state.selectedFolderId }
    // Runs again whenever the list state or the selection changes, keeping two rows above the
    // selection where possible: index 5 scrolls to 3, and index 1 is clamped to 0. Nothing scrolls
    // when the index is -1.
    LaunchedEffect(listState, selectedIndex) { if (selectedIndex >= 0) listState.scrollToItem((selectedIndex - SELECTED_ROWS_ABOVE).coerceAtLeast(0)) }
    // An empty directory path shows the no-top-folder placeholder as the subtitle.
    val subtitle = state.currentDirectoryPath.ifEmpty { "未選擇 Top 資料夾" }
    ListPanel("資料夾列表", subtitle, modifier) {
        Column(Modifier.fillMaxSize()) {
            ScrollableList(listState, Modifier.weight(1f)) {
                LazyColumn(Modifier.fillMaxSize(), listState) {
                    // Entries that are not Folder still take a slot with empty content, so they
                    // count in totalItemsCount and in the scrollbar estimate.
                    items(state.folderList) { item ->
                        if (item is FolderItem.Folder) {
                            // The row label is the text after the last '/' of the folder path.
                            val id = item.ref.path
                            ListRow(
                                id.substringAfterLast('/'),
                                Icons.Filled.Folder,
                                { onClick(item) },
                                background = if (id == state.selectedFolderId) CarColors.button else Color.Transparent,
                                contentColor = if (id == playingChildId) CarColors.accent else CarColors.text,
                                bold = id == currentId,
                            )
                        }
                    }
                    // The top-folder hint takes priority. The no-subfolder hint appears only after
                    // scanning ends with an empty list, so during a scan nothing is added.
                    if (state.topFolder == null) item(content = BrowserPanelHints.noTopFolderHint) else if (!state.isScanning && state.folderList.isEmpty()) item(content = BrowserPanelHints.noSubfolderHint)
                }
            }
            // Home and up are sent through the same onClick as folder rows, so the caller tells
            // them apart by FolderItem type. Both buttons take canGoUp as their enabled flag.
            Row(Modifier.fillMaxWidth().padding(top = 6.dp).height(60.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) { NavButton(Icons.Filled.Home, "回到最上層", state.canGoUp, { onClick(FolderItem.GoTop) }, Modifier.weight(1f)); NavButton(Icons.Filled.ArrowUpward, "回到上層", state.canGoUp, { onClick(FolderItem.GoUp) }, Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun FileList(
    state: MusicPlayerUiState,
    onClick: (AudioFile) -> Unit,
    modifier: Modifier,
) {
    // The file list's scroll state is keyed on the current directory path, so it resets whenever
    // the directory changes.
    val listState = remember(state.currentDirectoryPath) { LazyListState() }; val playingId = state.currentPlayingFile?.path
    // Shows the file count only once scanning has finished.
    val subtitle = if (state.isScanning) "讀取中…" else "${state.fileList.size} 首"
    ListPanel("檔案列表", subtitle, modifier) {
        // An empty list shows centred text instead of ScrollableList, so no scrollbar is drawn.
        if (state.fileList.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(if (state.isScanning) "讀取中…" else "(沒有音樂檔案)", color = CarColors.textDim, fontSize = 22.sp) } else ScrollableList(listState, Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize(), listState) {
                // Keying on file.path keeps each row's identity across updates. LazyColumn
                // requires unique keys, so two files with the same path would fail.
                itemsIndexed(state.fileList, key = { _, file -> file.path }) { index, file ->
                    val playing = file.path == playingId
                    // The number is the one-based position, for example index 0 shows as "1. ".
                    ListRow(
                        "${index + 1}. ${file.path.substringAfterLast('/')}",
                        if (playing) Icons.Filled.PlayArrow else null,
                        { onClick(file) },
                        contentColor = if (playing) CarColors.accent else CarColors.text,
                        bold = playing,
                    )
                }
            }
        }
    }
}

/**
 * The list takes all width left after the scrollbar, and the scrollbar spans the full height on
 * the right.
 */
@Composable
fun ScrollableList(listState: LazyListState, modifier: Modifier, list: @Composable () -> Unit) { Row(modifier) { Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) { list() }; ListScrollbar(listState, Modifier.fillMaxHeight()) } }

/**
 * The thumb's height is viewport / content, clamped to at least 10% of the track. Its position is
 * the estimated scroll offset over (content - viewport); for example, 600 / 3200 gives a thumb
 * about 19% of the track.
 */
@Composable
private fun ListScrollbar(listState: LazyListState, modifier: Modifier) {
    // 以可見列的平均高度估算整個清單的內容高度
    val scope = rememberCoroutineScope(); val info = listState.layoutInfo; val visible = info.visibleItemsInfo; val total = info.totalItemsCount; val viewport = (info.viewportEndOffset - info.viewportStartOffset).toFloat(); val avgItem = if (visible.isEmpty()) 0f else visible.sumOf { it.size }.toFloat() / visible.size; val content = avgItem * total; val scrollable = content > viewport + 1f && viewport > 0f
    // Keying pointerInput on these values restarts the gesture handler when they change, so
    // scrollTo always works from the current estimate.
    Box(modifier.width(SCROLLBAR_TOUCH_WIDTH).pointerInput(scrollable, total, avgItem, viewport) {
        // With nothing to scroll, no gesture is handled at all.
        if (!scrollable) return@pointerInput
        // The touch y maps proportionally onto the scrollable range. Example: height 600 and y 300
        // give progress 0.5, targetOffset (3200 - 600) * 0.5 = 1300, index 1300 / 64 = 20, and an
        // in-item offset of 1300 - 1280 = 20. scrollToItem suspends, so it is launched in the
        // remembered scope.
        fun scrollTo(y: Float) { val progress = (y / size.height).coerceIn(0f, 1f); val targetOffset = (content - viewport) * progress; val targetIndex = (targetOffset / avgItem).toInt().coerceIn(0, total - 1); val inItemOffset = (targetOffset - targetIndex * avgItem).toInt(); scope.launch { listState.scrollToItem(targetIndex, inItemOffset) } }
        // A press jumps straight to its position, then each drag move follows the finger.
        // Consuming each move keeps parent handlers from acting on it.
        awaitEachGesture { val down = awaitFirstDown(); scrollTo(down.position.y); drag(down.id) { change -> scrollTo(change.position.y); change.consume() } }
    }, contentAlignment = Alignment.TopStart) { if (scrollable) { val offset = listState.firstVisibleItemIndex * avgItem + listState.firstVisibleItemScrollOffset; val thumbRatio = (viewport / content).coerceIn(0.1f, 1f); val progress = (offset / (content - viewport)).coerceIn(0f, 1f); Canvas(Modifier.fillMaxSize()) { val trackWidth = SCROLLBAR_WIDTH.toPx(); val left = (size.width - trackWidth) / 2; val radius = CornerRadius(trackWidth / 2, trackWidth / 2); drawRoundRect(CarColors.track, Offset(left, 0f), Size(trackWidth, size.height), radius); val thumbHeight = size.height * thumbRatio; val top = (size.height - thumbHeight) * progress; drawRoundRect(CarColors.accent, Offset(left, top), Size(trackWidth, thumbHeight), radius) } } }
}

/**
 * The header puts the title beside a one-line subtitle. StartEllipsis cuts long subtitles at the
 * front, so the end of a long path stays visible, and the content fills the rest of the height.
 */
@Composable
fun ListPanel(title: String, subtitle: String, modifier: Modifier, content: @Composable () -> Unit) { Column(modifier.background(CarColors.panel, RoundedCornerShape(12.dp)).border(1.dp, CarColors.border, RoundedCornerShape(12.dp)).padding(8.dp)) { Row(Modifier.padding(horizontal = 8.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) { Text(title, color = CarColors.accent, fontSize = 18.sp, fontWeight = FontWeight.Bold); Text(subtitle, Modifier.weight(1f).padding(start = 12.dp), color = CarColors.textDim, fontSize = 16.sp, overflow = TextOverflow.StartEllipsis, maxLines = 1) }; Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() } } }

/**
 * enabled only chooses the icon and text colour; the click handler is attached either way.
 */
@Composable
fun NavButton(icon: ImageVector, text: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier) { val shape = RoundedCornerShape(10.dp); Box(modifier.fillMaxHeight().background(CarColors.button, shape).border(2.dp, CarColors.border, shape).clickable(onClick = onClick), contentAlignment = Alignment.Center) { val color = if (enabled) CarColors.text else CarColors.textDim; Row(verticalAlignment = Alignment.CenterVertically) { Icon(icon, null, Modifier.size(26.dp), color); Text(text, Modifier.padding(start = 6.dp), color = color, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1) } } }

/**
 * The fixed 34dp icon slot keeps text aligned whether or not a row has an icon. Rows are at least
 * 60dp tall, and long text is cut with an ellipsis on one line.
 */
@Composable
fun ListRow(text: String, icon: ImageVector?, onClick: () -> Unit, background: Color = Color.Transparent, contentColor: Color = CarColors.text, bold: Boolean = false) { Box(Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(vertical = 2.dp).background(background, RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) { Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.width(34.dp), contentAlignment = Alignment.TopStart) { if (icon != null) Icon(icon, null, Modifier.size(26.dp), contentColor) }; Text(text, color = contentColor, fontSize = 22.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, overflow = TextOverflow.Ellipsis, maxLines = 1) } } }

/**
 * Shows hint text in the dim colour with 16dp padding.
 */
@Composable
fun EmptyHint(text: String) = Text(text, modifier = Modifier.padding(16.dp), color = CarColors.textDim, fontSize = 20.sp)
