package com.caltaro.carplayer

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltaro.carplayer.update.AppUpdater
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Host, not a test: starts the app under Robolectric, which stands in for the head unit.
 * Run by the README's start command (`mvn -B test -Pstart -Dmusic=DIR`): it mounts DIR as a storage
 * volume, grants the audio permission, launches MainActivity from the manifest, runs it for
 * -Dseconds of device time (real background work goes on meanwhile) and writes a screenshot.
 * -Dupdate.site points the app's update-site setting at a site such as stubs/update-site.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class StartApp {

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val music = File(System.getProperty("music") ?: error("give the music folder: -Dmusic=DIR")).absoluteFile
        TestDevice.mount(music, music.name)
        // The device's media player: every file plays for three minutes.
        TestDevice.player(180_000)
        System.getProperty("update.site")?.let {
            app.getSharedPreferences("car_player", 0).edit().putString(AppUpdater.KEY_UPDATE_SITE, it).commit()
        }

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val seconds = (System.getProperty("seconds") ?: "5").toInt()
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
            val out = File(System.getProperty("screenshot") ?: "target/screenshot.png").absoluteFile
            ImageIO.write(image, "png", out)
            println("Screenshot: $out")
        }
        scenario.close()
    }
}
