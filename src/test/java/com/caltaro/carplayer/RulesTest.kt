package com.caltaro.carplayer

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltaro.carplayer.TestDevice.app
import com.caltaro.carplayer.filesystem.FolderRef
import com.caltaro.carplayer.filesystem.MusicDirectoryManager
import com.caltaro.carplayer.state.SavedTopFolder
import com.caltaro.carplayer.state.Session
import com.caltaro.carplayer.state.SessionStore
import com.caltaro.carplayer.state.TopFolderStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

/** The rules the jobs rest on: listing order, the two Top stores, the session file. */
@RunWith(AndroidJUnit4::class)
class RulesTest {

    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun listingKeepsAudioFilesInNaturalOrder() {
        val dir = TestDevice.files(tmp.newFolder("m"), "Track10.mp3", "track2.FLAC", "Track02b.ogg", "notes.txt",
            ".hidden.mp3", "Disc 10/", "disc 9/")
        val content = MusicDirectoryManager(app).listDirectory(FolderRef(dir.path, dir.name))
        assertEquals(listOf("disc 9", "Disc 10"), content.folders.map { it.name })
        assertEquals(listOf("track2.FLAC", "Track02b.ogg", "Track10.mp3"), content.files.map { it.name })
    }

    @Test
    fun topFolderStoresMirrorEachOther() {
        val prefs = app.getSharedPreferences("car_player", Context.MODE_PRIVATE)
        val file = File(app.filesDir, "top.properties")
        val saved = SavedTopFolder("/storage/X/Music/Top", "/storage/X", "Music/Top")
        TopFolderStore(app, prefs).save(saved)

        prefs.edit().clear().commit()
        assertEquals(saved, TopFolderStore(app, prefs).load())
        assertEquals(saved.path, prefs.getString(TopFolderStore.KEY_TOP_PATH, null))

        file.delete()
        assertEquals(saved, TopFolderStore(app, prefs).load())
        assertTrue(file.exists())

        val noRoot = SavedTopFolder("/mnt/Top", null, null)
        TopFolderStore(app, prefs).save(noRoot)
        prefs.edit().clear().commit()
        assertEquals(noRoot, TopFolderStore(app, prefs).load())

        prefs.edit().clear().commit()
        file.delete()
        assertNull(TopFolderStore(app, prefs).load())
    }

    @Test
    fun sessionStoreRejectsAPartialFile() {
        val store = SessionStore(app)
        val session = Session(listOf(FolderRef("/t", "t"), FolderRef("/t/a", "a")), "/t/a/1.mp3")
        store.save(session)
        assertEquals(session, store.load())

        val file = File(app.filesDir, "session.json")
        file.writeText("""{"folder":[{"path":"/t","name":"t"}]}""")
        assertNull(store.load())
        file.writeText("""{"folder":[{"path":"/t"}],"file":"/t/1.mp3"}""")
        assertNull(store.load())
        file.writeText("""{"folder":[{"path":"/t","na""")
        assertNull(store.load())
    }
}
