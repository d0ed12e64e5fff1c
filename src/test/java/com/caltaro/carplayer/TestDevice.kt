package com.caltaro.carplayer

import android.app.Application
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caltaro.carplayer.state.FolderItem
import com.caltaro.carplayer.state.MusicPlayerViewModel
import com.caltaro.carplayer.filesystem.MusicDirectoryManager
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.shadows.util.DataSource

/** The head unit for the tests: a mounted storage volume of real folders, and its media player. */
object TestDevice {

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Creates [paths] (files; a path ending in '/' is an empty folder) under [root]. */
    fun files(root: File, vararg paths: String): File {
        paths.forEach { path ->
            val file = File(root, path)
            if (path.endsWith("/")) file.mkdirs() else file.apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(16))
        }
        return root
    }

    /** Mounts [dir] as a storage volume and grants the audio permission. */
    fun mount(dir: File, label: String = "USB") {
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder(label, dir, label, Process.myUserHandle(), Environment.MEDIA_MOUNTED).build(),
        )
        shadowOf(app).grantPermissions(MusicDirectoryManager.STORAGE_PERMISSION)
    }

    /** Every file plays for [durationMs], except the [broken] ones, which fail to open. */
    fun player(durationMs: Int, vararg broken: File) {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs, 0) }
        broken.forEach {
            ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(it)), IOException("broken file"))
        }
    }

    /** Launches MainActivity, as the launcher does, and hands its view model to [onViewModel]. */
    fun launch(onViewModel: (MusicPlayerViewModel) -> Unit): ActivityScenario<MainActivity> {
        // Robolectric gives each test a new Application, but lifecycle keeps the first one in a
        // static factory; dropping it lets the view model get this test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        return ActivityScenario.launch(MainActivity::class.java).onActivity {
            onViewModel(ViewModelProvider(it)[MusicPlayerViewModel::class.java])
        }
    }

    /** Chooses [path] as Top, as the picker does, and waits until it is listed. */
    fun chooseTop(viewModel: MusicPlayerViewModel, path: String) {
        viewModel.onTopFolderSelected(path)
        settle { viewModel.state.value.topFolder != null && !viewModel.state.value.isScanning }
    }

    /** Opens the listed folder [name] and waits until it is loaded. */
    fun open(viewModel: MusicPlayerViewModel, name: String) {
        viewModel.onFolderItemClicked(viewModel.state.value.folderList.first { (it as FolderItem.Folder).ref.name == name })
        settle { !viewModel.state.value.isScanning }
    }

    /** Lets the main looper and the background threads run until [done], for at most 10 s of real time. */
    fun settle(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** Advances the device's clock by [ms]. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
}
