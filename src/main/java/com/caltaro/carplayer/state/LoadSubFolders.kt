/*
 * Lists the sub-folders of the deepest folder in a non-empty path through the view model's
 * directory manager.
 */
package com.caltaro.carplayer.state

import com.caltaro.carplayer.filesystem.FolderRef

/** Loads the sub-folders of a directory. */
internal class LoadSubFolders(
    private val viewModel: MusicPlayerViewModel,
    private val listDirectory: List<FolderRef>,
) {

    suspend fun load(): List<FolderRef> = viewModel.directoryManager.listSubFolders(listDirectory.last())
}
