/*
 * Builds the player's main screen: a narrow control column beside a now-playing panel and a file
 * browser, with a folder picker and an update panel drawn over them when their flags are set.
 * Playback state comes from the view model's state flow, while the screen flags live in
 * rememberSaveable. The storage permission is requested when the screen enters composition, and
 * again when the folder button is pressed without it. The launcher callback reports each answer to
 * the view model, opens the picker or app settings if the folder button started the request, and
 * then calls onStoragePermissionAnswered.
 */
package com.caltaro.carplayer.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.caltaro.carplayer.filesystem.MusicDirectoryManager
import com.caltaro.carplayer.state.MusicPlayerViewModel

/**
 * Composes the three panels and owns the screen-level UI state: the folder picker,
 * the permission request for it, and the update panel.
 *
 * [onStoragePermissionAnswered] is invoked once the storage permission is already
 * granted or the permission request has been answered.
 */
@Composable
fun MusicPlayerScreen(
    viewModel: MusicPlayerViewModel,
    onStoragePermissionAnswered: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    var showPicker by rememberSaveable { mutableStateOf(false) }
    // Marks that the pending permission request came from the folder button. Only then should an
    // answer open the picker or settings.
    var pickAfterGrant by rememberSaveable { mutableStateOf(false) }
    var showUpdate by rememberSaveable { mutableStateOf(false) }

    val requestStorage = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        viewModel.onStoragePermissionResult(granted)
        if (granted && pickAfterGrant) showPicker = true
        // If the permission can no longer be requested, send the user to the
        // app's settings instead.
        if (!granted && pickAfterGrant && !context.canAskAgain()) context.openAppSettings()
        // Cleared after every answer so that a later answer, such as the startup request's, does
        // not act on an earlier folder-button press.
        pickAfterGrant = false
        onStoragePermissionAnswered()
    }

    // Keyed on Unit, so it runs when the screen enters composition but not on recompositions. Both
    // branches end in onStoragePermissionAnswered, either directly or through the launcher
    // callback.
    LaunchedEffect(Unit) {
        if (MusicDirectoryManager(context).hasPermission()) {
            // Already granted; don't prompt.
            onStoragePermissionAnswered()
        } else {
            requestStorage.launch(MusicDirectoryManager.STORAGE_PERMISSION)
        }
    }

    val actions = ControlActions(
        onVolumeDown = viewModel::volumeDown,
        onVolumeUp = viewModel::volumeUp,
        onCheckUpdate = { showUpdate = true },
        onSelectTopFolder = {
            if (MusicDirectoryManager(context).hasPermission()) {
                showPicker = true
            } else {
                // Set before launching so the flag is already true when the callback reads it.
                pickAfterGrant = true
                requestStorage.launch(MusicDirectoryManager.STORAGE_PERMISSION)
            }
        },
        onShuffle = viewModel::toggleShuffle,
        onRepeat = viewModel::toggleRepeat,
        onPause = viewModel::pause,
        onPlay = viewModel::play,
        onNextFolder = viewModel::nextFolder,
        onPreviousFolder = viewModel::previousFolder,
        onNextTrack = viewModel::nextTrack,
        onPreviousTrack = viewModel::previousTrack,
    )

    Box(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(CarColors.background)
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ControlPanel(
                state = state,
                actions = actions,
                modifier = Modifier.weight(0.143f),
            )
            Column(
                modifier = Modifier.weight(0.857f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                NowPlayingPanel(state, Modifier.fillMaxWidth())
                BrowserPanel(
                    state = state,
                    onFolderClick = viewModel::onFolderItemClicked,
                    onFileClick = viewModel::onFileClicked,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
            }
        }

        // The overlays are declared after the Row inside the Box, so they draw on top of the
        // panels. The update panel comes last, so it covers the picker when the picker's own
        // update button sets showUpdate.
        if (showPicker) {
            FolderPicker(
                initialPath = state.topFolder?.path,
                onPick = {
                    showPicker = false
                    viewModel.onTopFolderSelected(it)
                },
                onCancel = { showPicker = false },
                onCheckUpdate = { showUpdate = true },
                modifier = Modifier.fillMaxSize(),
            )
        }

        if (showUpdate) {
            UpdatePanel(
                onClose = { showUpdate = false },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Returns the rationale flag only for an Activity context. Any other context yields true, so the
 * callback never opens settings in that case.
 */
private fun Context.canAskAgain(): Boolean =
    (this as? Activity)?.let {
        ActivityCompat.shouldShowRequestPermissionRationale(
            it,
            MusicDirectoryManager.STORAGE_PERMISSION,
        )
    } ?: true

private fun Context.openAppSettings() {
    // runCatching discards any failure to start the settings screen, such as no activity handling
    // the intent, so the permission callback still reaches onStoragePermissionAnswered.
    runCatching {
        // NEW_TASK lets the intent start even when this Context is not an Activity.
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
