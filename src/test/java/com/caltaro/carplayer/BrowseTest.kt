package com.caltaro.carplayer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltaro.carplayer.TestDevice.app
import com.caltaro.carplayer.TestDevice.settle
import com.caltaro.carplayer.state.MusicPlayerViewModel
import java.io.File
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BrowseTest {

    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var top: File
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var viewModel: MusicPlayerViewModel
    private val state get() = viewModel.state.value

    /** A volume holding Music/Top: A with the sub-folders A1 and A2, B and C with tracks only. */
    private fun start(chooseTop: Boolean = true) {
        val volume = TestDevice.files(tmp.newFolder("usb"), "Music/Top/t.mp3", "Music/Top/A/A1/1.mp3",
            "Music/Top/A/A1/2.mp3", "Music/Top/A/A2/x.mp3", "Music/Top/B/b.mp3", "Music/Top/C/c.mp3")
        top = File(volume, "Music/Top")
        TestDevice.mount(volume)
        scenario = TestDevice.launch { viewModel = it }
        if (chooseTop) TestDevice.chooseTop(viewModel, top.path)
    }

    @After fun close() = scenario.close()

    /** Taps [text] once it shows; with [moves], waits until the folder or the message changes. */
    private fun tap(text: String, moves: Boolean = false) {
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        val before = state.currentDirectory to state.message
        compose.onNodeWithText(text).performClick()
        settle { !state.isScanning && (!moves || before != state.currentDirectory to state.message) }
        compose.waitForIdle()
    }

    private fun names() = state.folderList.map { (it as com.caltaro.carplayer.state.FolderItem.Folder).ref.name }
    private fun current() = state.currentDirectory.map { it.name }

    @Test
    fun pickerChoosesTopAndSavesIt() {
        start(chooseTop = false)
        tap("選 Top\n資料夾")
        tap("USB")
        tap("Music")
        tap("上一層")
        compose.onNodeWithText("Music").assertIsDisplayed()
        tap("Music")
        tap("Top")
        tap("選擇此資料夾")
        settle { state.topFolder != null && !state.isScanning }

        assertEquals(top.path, state.topFolder?.path)
        assertEquals(listOf("A", "B", "C"), names())
        compose.onNodeWithText("1. t.mp3").assertIsDisplayed()
        val prefs = app.getSharedPreferences("car_player", 0)
        assertEquals(top.path, prefs.getString("top_path", null))
        assertEquals("Music/Top", prefs.getString("top_relative", null))
        val props = Properties().apply { File(app.filesDir, "top.properties").inputStream().use { load(it) } }
        assertEquals(top.path, props.getProperty("top_path"))

        // Opened again, the picker starts at Top, one path step per folder from the storage root.
        tap("選 Top\n資料夾")
        tap("USB/Music/Top　(1 首)")
        tap("上一層")
        compose.onNodeWithText("USB/Music　(0 首)").assertIsDisplayed()
    }

    @Test
    fun openFoldersAndGoBack() {
        start()
        tap("A")
        assertEquals(listOf("Top", "A"), current())
        assertEquals(listOf("A1", "A2"), names())

        // A1 has no sub-folders: A stays listed with A1 selected, and A1's tracks are shown.
        tap("A1")
        assertEquals(listOf("Top", "A", "A1"), current())
        assertEquals(listOf("Top", "A"), state.folderListDirectory.map { it.name })
        assertEquals(listOf("A1", "A2"), names())
        assertEquals(File(top, "A/A1").path, state.selectedFolderId)
        assertEquals(listOf("1.mp3", "2.mp3"), state.fileList.map { it.name })

        tap("回到上層")
        assertEquals(listOf("Top", "A"), current())
        assertEquals(File(top, "A/A1").path, state.selectedFolderId)
        tap("回到最上層")
        assertEquals(listOf("Top"), current())
        assertEquals(File(top, "A").path, state.selectedFolderId)
        tap("回到上層")
        compose.onNodeWithText("已在最上層").assertIsDisplayed()
    }

    @Test
    fun nextAndPreviousFolder() {
        start()
        tap("下個\n目錄", moves = true)
        compose.onNodeWithText("Top 資料夾沒有同層目錄").assertIsDisplayed()
        tap("B")
        tap("上個\n目錄", moves = true)
        assertEquals(listOf("Top", "A"), current())
        tap("上個\n目錄", moves = true)
        compose.onNodeWithText("已是第一個目錄").assertIsDisplayed()
        tap("下個\n目錄", moves = true)
        tap("下個\n目錄", moves = true)
        assertEquals(listOf("Top", "C"), current())
        assertEquals(listOf("c.mp3"), state.fileList.map { it.name })
        tap("下個\n目錄", moves = true)
        compose.onNodeWithText("已是最後一個目錄").assertIsDisplayed()
    }
}
