package com.caltaro.carplayer

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltaro.carplayer.TestDevice.advance
import com.caltaro.carplayer.TestDevice.app
import com.caltaro.carplayer.TestDevice.settle
import com.caltaro.carplayer.state.MusicPlayerViewModel
import com.caltaro.carplayer.update.AppUpdater
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The update job against a local update site started by the test. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {

    @get:Rule val compose = createEmptyComposeRule()

    private val apk = Random(7).nextBytes(300_000)
    private var server: HttpServer? = null

    /** Serves [version] and its APK on 127.0.0.1, or, with [down], points the app at a closed port. */
    private fun site(version: String, down: Boolean = false) {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/version.json") {
            val body = """{"version":"$version","apk":"app.apk","notes":"新增資料夾循環"}""".toByteArray()
            it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { out -> out.write(body) }
        }
        http.createContext("/app.apk") {
            it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { out -> out.write(apk) }
        }
        http.start()
        if (down) http.stop(0) else server = http
        app.getSharedPreferences("car_player", 0).edit()
            .putString(AppUpdater.KEY_UPDATE_SITE, "http://127.0.0.1:${http.address.port}/").commit()
    }

    @After fun stop() = server?.stop(0) ?: Unit

    private fun openPanel() {
        TestDevice.launch {}
        compose.onNodeWithText("檢查\n更新").performClick()
    }

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun checkShowsNewerSameOrUnreachable() {
        site("2.0")
        openPanel()
        waitForText("有新版本 2.0")
        compose.onNodeWithText("新增資料夾循環").assertExists()

        site("1.0")
        compose.onNodeWithText("重新檢查").performClick()
        waitForText("已是最新版本（網站版本 1.0）")

        site("2.0", down = true)
        compose.onNodeWithText("重新檢查").performClick()
        waitForText("無法連線到更新網站：", substring = true)
    }

    @Test
    fun downloadInstallsWhenAllowedAndElseOpensTheSettingsPage() {
        site("2.0")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        openPanel()
        waitForText("有新版本 2.0")
        compose.onNodeWithText("下載並安裝").performClick()
        waitForText("下載完成，請在系統畫面按「安裝」")

        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(Uri.parse("content://com.caltaro.carplayer.fileprovider/update/update.apk"), install.data)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk, File(app.cacheDir, "update/update.apk").readBytes())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        compose.onNodeWithText("安裝").performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.caltaro.carplayer"), settings.data)
    }

    @Test
    fun downloadReportsProgressUpToTheWhole() {
        site("2.0")
        val updater = AppUpdater(app)
        val progress = mutableListOf<Float>()
        val file = runBlocking { updater.download(updater.check()) { progress += it } }
        assertArrayEquals(apk, file.readBytes())
        assertEquals(1f, progress.last())
        assertEquals(progress.sorted(), progress)
    }

    @Test
    fun quietCheckAfterStartShowsOnlyANewerVersion() {
        site("2.0")
        lateinit var viewModel: MusicPlayerViewModel
        TestDevice.launch { viewModel = it }.use {
            advance(45_000)
            settle { viewModel.state.value.message == "有新版本 2.0：按「檢查更新」" }
        }
        server?.stop(0)
        site("2.0", down = true)
        TestDevice.launch { viewModel = it }.use {
            advance(45_000)
            Thread.sleep(300)
            advance(100)
            assertNull(viewModel.state.value.message)
        }
    }
}
