/*
 * Pairs a list of folder references with the path of one file.
 */
package com.caltaro.carplayer.state

import com.caltaro.carplayer.filesystem.FolderRef

data class Session(val folder: List<FolderRef>, val filePath: String)
