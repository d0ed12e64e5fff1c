package com.caltaro.carplayer.state

import com.caltaro.carplayer.filesystem.FolderRef

/**
 * An empty list gives "". Otherwise the result is a rooted path, for example [Music, Rock] gives
 * "/Music/Rock".
 */
fun pathOf(folders: List<FolderRef>): String =
    if (folders.isEmpty()) ""
    else folders.joinToString(separator = "/", prefix = "/") { it.name }
