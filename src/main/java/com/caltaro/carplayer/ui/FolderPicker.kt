/*
 * Lets the user browse from the storage roots down through subfolders and hands the chosen
 * folder's path to onPick. Navigation state is a list of FolderRef from a storage root down to the
 * shown folder. The start list is built from initialPath on the IO dispatcher, and once the user
 * navigates, currentFolders takes over. Each change of that list reloads the listing on the IO
 * dispatcher and gives the list a fresh scroll state. A list that is empty or still loading means
 * the storage roots are shown: Up and Pick are disabled and Back cancels.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.caltaro.carplayer.filesystem.DirectoryContent
import com.caltaro.carplayer.filesystem.FolderRef
import com.caltaro.carplayer.filesystem.MusicDirectoryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 資料夾選擇器：清單外框 fillMaxWidth().weight(1f)，高度吃完剩餘空間；
// 按鈕固定高度靠上。
@Composable
fun FolderPicker(
    initialPath: String?,
    onPick: (String) -> Unit,
    onCancel: () -> Unit,
    onCheckUpdate: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Built once on the application context and kept across recompositions, so every load below
    // shares one manager.
    val manager = remember { MusicDirectoryManager(context.applicationContext) }

    // Null only until the user first navigates, and until then initialFolders is used. After that
    // it stays non-null: going up from [sd] gives an empty list, not null, so the start path is
    // never shown again.
    var currentFolders by remember { mutableStateOf<List<FolderRef>?>(null) }
    // With no keys this load runs once when the picker enters composition, so a later change of
    // initialPath is not picked up.
    val initialFolders by produceState<List<FolderRef>?>(initialValue = null) {
        value = withContext(Dispatchers.IO) {
            loadStartFolders(initialPath, manager)
        }
    }

    val folders = currentFolders ?: initialFolders
    // A null list (start path still loading) counts as the roots too, so Up and Pick stay disabled
    // until it arrives.
    val atRoots = folders.isNullOrEmpty()
    // Keyed on folders. The value is cleared first so the previous folder's listing is never shown
    // under the new path. While folders is still null nothing is loaded and content stays null.
    val content by produceState<DirectoryContent?>(initialValue = null, folders) {
        value = null
        val current = folders ?: return@produceState
        value = withContext(Dispatchers.IO) { loadDirectory(current, manager) }
    }
    // 每次切換目錄都從頂端開始捲
    val browseListState = remember(folders) { LazyListState() }

    val subtitle = when {
        atRoots -> "請選擇儲存裝置"
        content == null -> "讀取中…"
        else -> "${pathText(folders ?: emptyList())}　(${content?.files?.size ?: 0} 首)"
    }

    // Each Back press pops one level: [sd, Music] goes to [sd], then to [], then the next press
    // calls onCancel.
    BackHandler {
        if (atRoots) onCancel() else currentFolders = (folders ?: emptyList()).dropLast(1)
    }

    Column(
        modifier = modifier
            .background(CarColors.background)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        ListPanel(
            title = "選擇 Top 資料夾",
            subtitle = subtitle,
            modifier = Modifier.fillMaxWidth().weight(1f)
        ) {
            ScrollableList(
                listState = browseListState,
                modifier = Modifier.fillMaxSize()
            ) {
                LazyColumn(
                    state = browseListState,
                    modifier = Modifier.fillMaxSize()
                ) {
                    val folderItems = content?.folders ?: emptyList()
                    items(folderItems) { folder -> folderItem(folder, atRoots, folders) { currentFolders = it } }
                    // The hint waits for a loaded listing so it does not flash while loading, and
                    // its text depends on whether roots or subfolders were listed.
                    if (content != null && folderItems.isEmpty()) {
                        item {
                            EmptyHint(if (atRoots) "(找不到儲存裝置，請確認已允許存取音樂檔案)" else "(沒有子目錄)")
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            NavButton(
                icon = Icons.Filled.ArrowUpward,
                text = "上一層",
                enabled = !atRoots,
                onClick = { if (!atRoots) currentFolders = (folders ?: emptyList()).dropLast(1) },
                modifier = Modifier.weight(1f)
            )
            NavButton(
                icon = Icons.Filled.Close,
                text = "取消",
                enabled = true,
                onClick = onCancel,
                modifier = Modifier.weight(1f)
            )
            NavButton(
                icon = Icons.Filled.SystemUpdate,
                text = "檢查更新",
                enabled = true,
                onClick = onCheckUpdate,
                modifier = Modifier.weight(1f)
            )
            // Weighted 1.4 against 1 for the other buttons. It returns the deepest folder's path
            // and does nothing when the path is empty.
            NavButton(
                icon = Icons.Filled.Check,
                text = "選擇此資料夾",
                enabled = !atRoots,
                onClick = {
                    val current = folders?.lastOrNull() ?: return@NavButton
                    onPick(current.path)
                },
                modifier = Modifier.weight(1.4f)
            )
        }
    }
}

/**
 * Joins only the names, so [sd, Music] becomes "sd/Music" and an empty list becomes an empty
 * string.
 */
private fun pathText(folders: List<FolderRef>): String =
    folders.joinToString(separator = "/") { it.name }

/** The picker's start path: from the storage root down to [initialPath]; empty for the storage list. */
private fun loadStartFolders(initialPath: String?, manager: MusicDirectoryManager): List<FolderRef> =
    initialPath?.let { manager.pathFromRoot(it) }.orEmpty()

/** The listing of the path's last folder; an empty path lists the storage roots as its folders. */
private fun loadDirectory(folders: List<FolderRef>, manager: MusicDirectoryManager): DirectoryContent =
    folders.lastOrNull()?.let { manager.listDirectory(it) }
        ?: DirectoryContent(manager.storageRoots(), emptyList())

/** A folder row: from the storage list it starts a new path, elsewhere it goes one level deeper. */
@Composable
private fun folderItem(
    folder: FolderRef,
    atRoots: Boolean,
    folders: List<FolderRef>?,
    onOpen: (List<FolderRef>) -> Unit,
) = ListRow(folder.name, Icons.Filled.Folder, {
    // From the roots, tapping sd gives [sd]. From [sd, Music], tapping Rock gives [sd, Music,
    // Rock].
    onOpen(if (atRoots) listOf(folder) else folders.orEmpty() + folder)
})
