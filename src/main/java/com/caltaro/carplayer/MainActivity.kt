package com.caltaro.carplayer

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.caltaro.carplayer.state.MusicPlayerViewModel
import com.caltaro.carplayer.ui.MusicPlayerScreen

class MainActivity : ComponentActivity() {

    private val viewModel: MusicPlayerViewModel by viewModels()

    /** True once the auto-start prompt has been considered this session. */
    private var overlayAsked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the head unit from sleeping while the player is in the foreground.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()

        setContent {
            MusicPlayerScreen(
                viewModel = viewModel,
                onStoragePermissionAnswered = ::askAutoStartPermission,
            )
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // A dialog, a swipe or returning from another screen can bring the bars back, so hide them
        // again whenever focus returns.
        if (hasFocus) hideSystemBars()
    }

    /** Immersive fullscreen — the car screen shouldn't show the status bar. */
    private fun hideSystemBars() {
        // Lay out edge to edge so content fills the space the hidden bars leave; a swipe shows
        // them only briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Guide the user to the system permission an app can't self-grant but
     * that's needed to relaunch itself at boot: "Display over other apps"
     * (SYSTEM_ALERT_WINDOW). We open its toggle page directly when not yet
     * granted, and let the user opt out of further reminders.
     */
    private fun askAutoStartPermission() {
        // Checked before the stored opt-out, so the prompt is considered at most once per activity
        // instance and never once the permission is granted.
        if (overlayAsked || Settings.canDrawOverlays(this)) return
        overlayAsked = true

        val prefs = getSharedPreferences("car_player", MODE_PRIVATE)
        // This opt-out is written by the neutral button below and survives restarts.
        if (prefs.getBoolean(KEY_NEVER_ASK_OVERLAY, false)) return

        AlertDialog.Builder(this)
            .setTitle("開機自動執行")
            .setMessage("要讓播放器在開機後自動開啟，請在下一個畫面允許「顯示在其他應用程式上層」。")
            .setPositiveButton("前往設定") { _, _ ->
                runCatching {
                    // If no activity handles this settings action, the failure is swallowed and
                    // the dialog simply closes.
                    startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName"),
                        ),
                    )
                }
            }
            .setNegativeButton("略過", null)
            .setNeutralButton("不再提醒") { _, _ ->
                prefs.edit().putBoolean(KEY_NEVER_ASK_OVERLAY, true).apply()
            }
            .show()
    }

    private companion object {
        private const val KEY_NEVER_ASK_OVERLAY = "never_ask_overlay_permission"
    }
}
