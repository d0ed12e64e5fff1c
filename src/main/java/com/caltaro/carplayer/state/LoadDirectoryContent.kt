package com.caltaro.carplayer.state

import com.caltaro.carplayer.filesystem.DirectoryContent
import com.caltaro.carplayer.filesystem.FolderRef

/** Loads the contents (sub-folders + tracks) of a directory. */
internal class LoadDirectoryContent(
    private val viewModel: MusicPlayerViewModel,
    private val dir: FolderRef,
) {

    /**
     * Callers such as ChangeDirectory run this on Dispatchers.IO, so the listing stays off the
     * calling thread.
     */
    suspend fun load(): DirectoryContent = viewModel.directoryManager.listDirectory(dir)
}
