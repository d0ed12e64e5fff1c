package com.caltaro.carplayer.state

import com.caltaro.carplayer.filesystem.FolderRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Loads [dir] and publishes its folders and tracks, as long as [newDirectory] is still the
 * current directory.
 */
internal class ChangeDirectory(
    private val newDirectory: List<FolderRef>,
    private val viewModel: MusicPlayerViewModel,
    private val dir: FolderRef,
) {

    suspend fun run(scope: CoroutineScope) {
        val content = withContext(Dispatchers.IO) { LoadDirectoryContent(viewModel, dir).load() }
        // A folder without sub-folders stays listed within its parent.
        val isFileManagerMode = content.folders.isEmpty() && newDirectory.count() > 1
        val resolvedDirectory = if (isFileManagerMode) {
            // Keeps the parent as the listed directory. For example, /A/B/C lists /A/B, and C is
            // then marked as selected while its tracks are shown.
            newDirectory.dropLast(1)
        } else newDirectory
        val folders = if (isFileManagerMode) {
            // These are dir's siblings, listed from its parent rather than from dir.
            withContext(Dispatchers.IO) { LoadSubFolders(viewModel, resolvedDirectory).load() }
        } else {
            content.folders
        }
        // Drops the result if the scope was cancelled or the directory changed during the load, so
        // a slow load cannot overwrite a newer one.
        if (!scope.isActive || viewModel._state.value.currentDirectory != newDirectory) return
        viewModel._state.update { state ->
            state.copy(
                folderListDirectory = resolvedDirectory,
                folderList = folders.map { FolderItem.Folder(it) },
                selectedFolderId = if (isFileManagerMode) dir.path else state.selectedFolderId,
                fileList = content.files,
                isScanning = false,
            )
        }
    }
}
