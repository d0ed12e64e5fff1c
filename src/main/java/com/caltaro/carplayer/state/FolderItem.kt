/*
 * Folder list entries: a jump to the top, a step up one level, or a folder.
 */
package com.caltaro.carplayer.state

import com.caltaro.carplayer.filesystem.FolderRef

sealed interface FolderItem {
    data object GoTop : FolderItem
    data object GoUp : FolderItem
    data class Folder(val ref: FolderRef) : FolderItem
}
