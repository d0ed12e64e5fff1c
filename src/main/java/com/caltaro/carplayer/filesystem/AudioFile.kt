/*
 * Holds one audio file's path and name as strings.
 */
package com.caltaro.carplayer.filesystem

import android.net.Uri
import java.io.File

data class AudioFile(
    val path: String,
    val name: String
) {
    /**
     * Built anew from path on every read, as a file URI.
     */
    val uri: Uri
        get() = Uri.fromFile(File(path))
}
