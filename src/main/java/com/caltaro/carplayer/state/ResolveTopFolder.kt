/*
 * Turns a chosen path into a top folder through the directory manager; null means it cannot be
 * read.
 */
package com.caltaro.carplayer.state

import com.caltaro.carplayer.filesystem.FolderRef

/** Resolves the top folder of [path]. */
internal class ResolveTopFolder(
    private val viewModel: MusicPlayerViewModel,
    private val path: String,
) {

    suspend fun resolve(): FolderRef? = viewModel.directoryManager.resolveTopFolder(path)
}
