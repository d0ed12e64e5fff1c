/*
 * Keeps the saved top folder in both SharedPreferences and a properties file, so each copy can
 * restore the other. save writes both copies. load prefers the preferences copy. When only one
 * store holds a path, load copies it into the other store before returning it.
 */
package com.caltaro.carplayer.state

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.FileOutputStream
import java.util.Properties

class TopFolderStore(context: Context, private val prefs: SharedPreferences) {

    private val file = File(context.filesDir, "top.properties")
    private val tempFile = File(context.filesDir, "top.properties.tmp")

    fun save(top: SavedTopFolder) {
        // Write both stores.
        prefs.edit()
            .putString(KEY_TOP_PATH, top.path)
            .putString(KEY_TOP_ROOT, top.root)
            .putString(KEY_TOP_RELATIVE, top.relative)
            .commit()
        // This runs after commit, so the preferences copy is written first. A failing file write
        // is swallowed inside writeProperties.
        writeProperties(top)
    }

    fun load(): SavedTopFolder? {
        val fromPrefs = prefs.getString(KEY_TOP_PATH, null)?.let {
            SavedTopFolder(
                path = it,
                root = prefs.getString(KEY_TOP_ROOT, null),
                relative = prefs.getString(KEY_TOP_RELATIVE, null),
            )
        }
        val fromFile = readProperties()
        // When both stores hold a path, the preferences copy wins even if the two differ. When
        // neither holds one, null is returned.
        return when {
            // Re-mirror whichever store has the data so the two stay in agreement.
            fromPrefs != null && fromFile == null -> { writeProperties(fromPrefs); fromPrefs }
            // Calling save also rewrites the properties file with the same values.
            fromPrefs == null && fromFile != null -> { save(fromFile); fromFile }
            else -> fromPrefs
        }
    }

    private fun writeProperties(top: SavedTopFolder) {
        val props = Properties().apply {
            setProperty(KEY_TOP_PATH, top.path)
            // Null parts are left out, so readProperties gets null back for them.
            top.root?.let { setProperty(KEY_TOP_ROOT, it) }
            top.relative?.let { setProperty(KEY_TOP_RELATIVE, it) }
        }
        runCatching {
            FileOutputStream(tempFile).use { stream ->
                props.store(stream, "awCarPlayer top folder")
                stream.fd.sync()
            }
            tempFile.renameTo(file)
        }
    }

    private fun readProperties(): SavedTopFolder? {
        val props = runCatching {
            Properties().also { p -> file.inputStream().use { p.load(it) } }
        }.getOrNull() ?: return null
        // A file without top_path counts as having no saved folder.
        val path = props.getProperty(KEY_TOP_PATH) ?: return null
        return SavedTopFolder(
            path = path,
            root = props.getProperty(KEY_TOP_ROOT),
            relative = props.getProperty(KEY_TOP_RELATIVE),
        )
    }

    companion object {
        const val KEY_TOP_PATH = "top_path"
        const val KEY_TOP_ROOT = "top_root"
        const val KEY_TOP_RELATIVE = "top_relative"
    }
}
