/*
 * Stores a single Session as JSON in session.json and reads it back. save writes to a temporary
 * file, syncs it, then renames it over session.json. load parses that file.
 */
package com.caltaro.carplayer.state

import android.content.Context
import com.caltaro.carplayer.filesystem.FolderRef
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

class SessionStore(context: Context) {

    private val file = File(context.filesDir, "session.json")
    private val tempFile = File(context.filesDir, "session.json.tmp")

    // Atomic write with flush-to-storage.
    fun save(session: Session) {
        val folderArray = JSONArray()
        for (ref in session.folder) {
            // Each FolderRef becomes an object with path and name keys, kept in list order.
            folderArray.put(JSONObject().put("path", ref.path).put("name", ref.name))
        }
        val json = JSONObject().put("folder", folderArray).put("file", session.filePath).toString()
        val bytes = json.toByteArray(Charsets.UTF_8)
        // Errors are swallowed, so a failed write leaves the previous session.json untouched.
        runCatching {
            FileOutputStream(tempFile).use { stream ->
                stream.write(bytes)
                stream.fd.sync()
            }
            tempFile.renameTo(file)
        }
    }

    /**
     * A missing file, bad JSON or an absent key throws here and yields null.
     */
    fun load(): Session? = runCatching {
        val obj = JSONObject(file.readText())
        val folderArray = obj.getJSONArray("folder")
        val folder = (0 until folderArray.length()).map {
            val item = folderArray.getJSONObject(it)
            FolderRef(item.getString("path"), item.getString("name"))
        }
        Session(folder, obj.getString("file"))
    }.getOrNull()
}
