package com.caltaro.carplayer

import android.content.Context
import android.media.AudioManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltaro.carplayer.TestDevice.advance
import com.caltaro.carplayer.TestDevice.app
import com.caltaro.carplayer.TestDevice.settle
import com.caltaro.carplayer.state.MusicPlayerViewModel
import com.caltaro.carplayer.state.PlaybackState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class PlaybackTest {

    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var viewModel: MusicPlayerViewModel
    private val state get() = viewModel.state.value
    private val playing get() = state.currentPlayingFile?.name

    /** Top holds the library folders F1 (1, 2, 3), F2 (4, 5) and Empty/Sub (6), and [more]. */
    private fun start(vararg more: String) {
        val volume = TestDevice.files(tmp.newFolder("usb"), "Top/F1/1.mp3", "Top/F1/2.mp3", "Top/F1/3.mp3",
            "Top/F2/4.mp3", "Top/F2/5.mp3", "Top/Empty/Sub/6.mp3", *more)
        TestDevice.mount(volume)
        TestDevice.player(60_000, *more.filter { "bad" in it }.map { File(volume, it) }.toTypedArray())
        scenario = TestDevice.launch { viewModel = it }
        TestDevice.chooseTop(viewModel, File(volume, "Top").path)
    }

    private fun open(name: String) = TestDevice.open(viewModel, name)

    @After fun close() = scenario.close()

    private fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        settle { !state.isScanning }
        compose.waitForIdle()
    }

    private fun play(name: String) {
        viewModel.onFileClicked(state.fileList.first { it.name == name })
        settle { state.playbackState == PlaybackState.PLAYING }
    }

    /** Steps forward or back and waits until another track has started. */
    private fun step(forward: Boolean = true): String? {
        val before = state.currentPlayingFile
        if (forward) viewModel.nextTrack() else viewModel.previousTrack()
        settle { state.currentPlayingFile != before }
        return playing
    }

    @Test
    fun playPauseAndResumeFromTheScreen() {
        start()
        open("Empty")
        tap("播放")
        compose.onNodeWithText("目前資料夾沒有音樂檔案").assertIsDisplayed()
        tap("回到上層")
        open("F1")
        tap("播放")
        assertEquals("1.mp3", playing)
        tap("2. 2.mp3")
        assertEquals("2.mp3", playing)
        advance(3_000)
        compose.onNodeWithText("2.mp3").assertIsDisplayed()
        compose.onNodeWithText("播放中").assertIsDisplayed()
        tap("暫停")
        compose.onNodeWithText("已暂停").assertIsDisplayed()
        tap("播放")
        assertEquals(PlaybackState.PLAYING, state.playbackState)
        assertEquals("2.mp3", playing)
    }

    @Test
    fun allFoldersOrderCrossesIntoTheNextLibraryFolder() {
        start()
        open("F1")
        play("3.mp3")
        assertEquals("4.mp3", step())
        assertEquals("3.mp3", step(forward = false))
        // A track that ends starts the next one by itself.
        advance(61_000)
        settle { playing == "4.mp3" && state.playbackState == PlaybackState.PLAYING }
    }

    @Test
    fun folderLoopAndFolderShuffleStayInTheFolder() {
        start()
        viewModel.toggleRepeat()
        open("F1")
        play("3.mp3")
        assertEquals("1.mp3", step())
        assertEquals("3.mp3", step(forward = false))

        viewModel.toggleShuffle()
        val round = List(2) { step() }
        assertEquals(setOf("1.mp3", "2.mp3"), round.toSet())
        assertEquals(listOf("F1"), state.playingFolder.drop(1).map { it.name })
    }

    @Test
    fun libraryShufflePlaysEveryTrackOnceARound() {
        start()
        viewModel.toggleShuffle()
        open("F1")
        play("1.mp3")
        val round = List(5) { step() }
        assertEquals(setOf("2.mp3", "3.mp3", "4.mp3", "5.mp3", "6.mp3"), round.toSet())
    }

    @Test
    fun failingTracksAreSkippedUntilAllHaveFailed() {
        start("Top/Bad/bad1.mp3", "Top/Bad/bad2.mp3")
        viewModel.toggleRepeat()
        open("Bad")
        viewModel.onFileClicked(state.fileList.first())
        assertEquals(PlaybackState.STOPPED, state.playbackState)
        advance(400)
        settle()
        assertEquals("bad2.mp3", playing)
        advance(400)
        settle()
        assertEquals(PlaybackState.STOPPED, state.playbackState)
        assertTrue(state.message!!.startsWith("沒有可播放的檔案"))
    }

    @Test
    fun shuffleAndRepeatAreKeptAcrossRestarts() {
        start()
        tap("隨機\n播放")
        tap("循環\n播放")
        val next = MusicPlayerViewModel(app).state.value
        assertTrue(next.isShuffleEnabled && next.isRepeatEnabled)
    }

    @Test
    @Config(shadows = [ShadowVolumeKeys::class])
    fun volumeKeysChangeTheShownVolumeAndMute() {
        start()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        tap("大聲")
        settle { advance(500); state.volume == 6 }
        compose.onNodeWithText("6/15").assertIsDisplayed()
        viewModel.toggleMute()
        settle { advance(500); state.isMuted }
        compose.onNodeWithText("静音").assertIsDisplayed()
        // Where injection is refused, the AudioManager call lowers the volume instead.
        ShadowVolumeKeys.refuse = true
        try {
            tap("小聲")
            settle { advance(500); state.volume == 5 }
        } finally {
            ShadowVolumeKeys.refuse = false
        }
    }

    @Test
    fun audioFocusLossPausesAndTransientLossResumes() {
        start()
        open("F1")
        play("1.mp3")
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val listener = shadowOf(audio).lastAudioFocusRequest.listener
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(PlaybackState.PAUSED, state.playbackState)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(PlaybackState.PLAYING, state.playbackState)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(PlaybackState.PAUSED, state.playbackState)
        assertNotEquals(null, state.currentPlayingFile)
    }
}
