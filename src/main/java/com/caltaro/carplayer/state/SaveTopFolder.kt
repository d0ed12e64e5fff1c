package com.caltaro.carplayer.state

import com.caltaro.carplayer.filesystem.FolderRef

/** Persists [top] as the saved top folder. */
internal class SaveTopFolder(
    private val viewModel: MusicPlayerViewModel,
    private val top: FolderRef,
) {

    /**
     * Stores the form built by savedTopFolderOf, not the FolderRef itself.
     */
    suspend fun save() {
        viewModel.topFolderStore.save(viewModel.savedTopFolderOf(top))
    }
}
