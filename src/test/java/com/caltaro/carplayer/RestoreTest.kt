package com.caltaro.carplayer

import android.os.storage.StorageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltaro.carplayer.TestDevice.advance
import com.caltaro.carplayer.TestDevice.app
import com.caltaro.carplayer.TestDevice.settle
import com.caltaro.carplayer.state.MusicPlayerViewModel
import com.caltaro.carplayer.state.PlaybackState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RestoreTest {

    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var viewModel: MusicPlayerViewModel
    private val state get() = viewModel.state.value

    /** Chooses [top], plays F1/2.mp3 and stops the app once the session is saved. */
    private fun playAndStop(top: File) {
        val scenario = TestDevice.launch { viewModel = it }
        TestDevice.chooseTop(viewModel, top.path)
        TestDevice.open(viewModel, "F1")
        viewModel.onFileClicked(state.fileList[1])
        settle { File(app.filesDir, "session.json").exists() }
        scenario.close()
    }

    private fun library(name: String) =
        TestDevice.files(tmp.newFolder(name), "Music/Top/F1/1.mp3", "Music/Top/F1/2.mp3", "Music/Top/F2/3.mp3")

    @Test
    fun restartBringsBackTopAndResumesTheSession() {
        val volume = library("usb")
        TestDevice.mount(volume)
        TestDevice.player(60_000)
        val top = File(volume, "Music/Top")
        playAndStop(top)

        TestDevice.launch { viewModel = it }.use {
            settle { state.playbackState == PlaybackState.PLAYING }
            assertEquals(top.path, state.topFolder?.path)
            assertEquals(listOf("Top", "F1"), state.currentDirectory.map { it.name })
            assertEquals(File(top, "F1/2.mp3").path, state.currentPlayingFile?.path)
        }
    }

    @Test
    fun movedTopIsWaitedForAndFoundByItsRelativePath() {
        val old = library("usb1")
        TestDevice.mount(old, "USB1")
        TestDevice.player(60_000)
        playAndStop(File(old, "Music/Top"))
        shadowOf(app.getSystemService(StorageManager::class.java)).resetStorageVolumeList()
        old.deleteRecursively()

        TestDevice.launch { viewModel = it }.use {
            settle()
            compose.onNodeWithText("等待儲存裝置…").assertIsDisplayed()
            val moved = library("usb2")
            TestDevice.mount(moved, "USB2")
            advance(2_000)
            val top = File(moved, "Music/Top")
            settle { state.playbackState == PlaybackState.PLAYING }
            assertEquals(top.path, state.topFolder?.path)
            assertEquals(File(top, "F1/2.mp3").path, state.currentPlayingFile?.path)
            assertEquals(top.path, app.getSharedPreferences("car_player", 0).getString("top_path", null))
            compose.onNodeWithText("Top 資料夾已移到 ${top.path}").assertIsDisplayed()
        }
    }
}
