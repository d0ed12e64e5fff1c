/*
 * Lists the sub-folders of a given parent folder through the view model's directory manager.
 */
package com.caltaro.carplayer.state

import com.caltaro.carplayer.filesystem.FolderRef

/** Loads the sub-folders of [parent]. */
internal class LoadSiblings(
    private val viewModel: MusicPlayerViewModel,
    private val parent: FolderRef,
) {

    suspend fun load(): List<FolderRef> = viewModel.directoryManager.listSubFolders(parent)
}
