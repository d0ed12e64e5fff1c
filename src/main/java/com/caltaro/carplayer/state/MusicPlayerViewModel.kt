/*
 * Holds the music player's screen state and drives folder browsing, track order and restoring the
 * last session. Every visible change goes through the single _state flow, which the helper classes
 * such as ChangeDirectory also read and update, while the playlist, its index and both shuffle
 * queues stay private beside it. At startup, once storage permission is known, it waits until the
 * saved top folder can be found, then resumes the saved session or lists the top folder, and scans
 * the whole library in the background. All track changes end in playTrack, which also saves the
 * session, and nextTarget and previousTarget choose tracks from the shuffle and repeat flags.
 */
package com.caltaro.carplayer.state

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltaro.carplayer.audio.AudioPlayerManager
import com.caltaro.carplayer.filesystem.AudioFile
import com.caltaro.carplayer.filesystem.FolderRef
import com.caltaro.carplayer.filesystem.LibraryFolder
import com.caltaro.carplayer.filesystem.MusicDirectoryManager
import com.caltaro.carplayer.update.AppUpdater
import java.util.concurrent.Executors
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MusicPlayerViewModel(
    application: Application
) : AndroidViewModel(application) {
    /**
     * Holds the shuffle and repeat flags, read once for the initial state and written on each
     * toggle; the same preferences are handed to TopFolderStore.
     */
    private val prefs = application.getSharedPreferences("car_player", Context.MODE_PRIVATE)
    internal val directoryManager = MusicDirectoryManager(application)
    private val audio = AudioPlayerManager(application)
    private val sessionStore = SessionStore(application)
    internal val topFolderStore = TopFolderStore(application, prefs)

    /**
     * Internal so the helper classes in this package can read and update it; the UI sees only the
     * read-only state below.
     */
    internal val _state = MutableStateFlow(
        MusicPlayerUiState(
            isShuffleEnabled = prefs.getBoolean(KEY_SHUFFLE, false),
            isRepeatEnabled = prefs.getBoolean(KEY_REPEAT, false)
        )
    )
    val state: StateFlow<MusicPlayerUiState> = _state.asStateFlow()

    /**
     * A single thread runs the session saves one after another in the order playTrack issues them;
     * it is closed in onCleared.
     */
    private val sessionDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * The directory load in flight; changeDirectory cancels it before starting another, so only
     * the newest listing is published.
     */
    private var scanJob: Job? = null
    /**
     * The library scan under the current top folder; null until the first build, and replaced by
     * each rebuildLibrary.
     */
    private var library: Deferred<List<LibraryFolder>>? = null
    private var restoreJob: Job? = null
    /**
     * Set by the first permission grant and by a manual top folder choice, so restoring runs at
     * most once and never overrides the user's pick.
     */
    private var restoreStarted = false
    private var messageJob: Job? = null
    /**
     * The pending step or error skip; each new one cancels the previous, so only one track change
     * is in flight.
     */
    private var trackJob: Job? = null

    /**
     * The file list of the folder being played; playTrack compares it by identity to tell when a
     * new list starts.
     */
    private var playlist: List<AudioFile> = emptyList()
    private var playlistIndex: Int = -1
    /**
     * Indices into playlist in folder-shuffle order, with shufflePos pointing at the entry now
     * playing.
     */
    private var shuffleOrder: MutableList<Int> = mutableListOf()
    /**
     * Library-wide shuffled queue with allShufflePos as its cursor; cleared whenever the library
     * is rebuilt or playback is reset.
     */
    private var allShuffle: MutableList<Track> = mutableListOf()
    private var shufflePos = 0
    private var allShufflePos = 0

    /**
     * 連續播放失敗的次數，讓自動跳歌在所有曲目都失敗後停下；
     * 任何一首開始播放就歸零。
     */
    private var consecutiveErrors = 0

    init {
        audio.onCompletion = { onTrackCompleted() }
        audio.onStarted = { consecutiveErrors = 0 }
        // A failed track leaves the state stopped at zero, counts toward the consecutive error
        // limit and then tries the next track.
        audio.onError = { message ->
            _state.update {
                it.copy(
                    playbackState = PlaybackState.STOPPED,
                    currentPosition = 0L,
                    duration = 0L
                )
            }
            consecutiveErrors++
            skipAfterError(message)
        }
        audio.onPausedBySystem = { _state.update { it.copy(playbackState = PlaybackState.PAUSED) } }
        audio.onResumedBySystem = { _state.update { it.copy(playbackState = PlaybackState.PLAYING) } }

        // 已有權限時直接還原上次的 Top 資料夾
        if (directoryManager.hasPermission()) onStoragePermissionResult(true)
        // Runs for the life of the view model, copying position, duration and volume from the
        // player.
        startProgressTicker()
        checkUpdateQuietly()
    }

    /** 延遲後在背景檢查更新，有新版本才提示，失敗時不顯示任何訊息 */
    private fun checkUpdateQuietly() {
        viewModelScope.launch {
            delay(UPDATE_CHECK_DELAY_MS)
            // Any exception or null result ends the check without a message.
            val info = runCatching { AppUpdater(getApplication()).check() }.getOrNull() ?: return@launch
            if (info.updateAvailable) showMessage("有新版本 ${info.latestVersion}：按「檢查更新」")
        }
    }

    /**
     * 取得儲存權限後還原上次的 Top 資料夾；只做一次。
     */
    fun onStoragePermissionResult(granted: Boolean) {
        if (!granted) {
            showMessage("請允許存取音樂檔案，才能讀取資料夾")
            return
        }
        if (restoreStarted) return
        restoreStarted = true
        restoreTopFolder()
    }

    private fun restoreTopFolder() {
        val saved = loadSavedTopFolder()
        if (saved == null) {
            showMessage("請按「選 Top 資料夾」選擇音樂目錄")
            return
        }
        restoreJob = viewModelScope.launch {
            // Suspends with no limit until the folder shows up; onTopFolderSelected cancels this
            // through restoreJob.
            val top = waitForSavedTopFolder(saved)
            // Top 的位置變了時記下新位置
            val relocatedFrom = saved.path.takeIf { it != top.path }
            if (relocatedFrom != null) {
                withContext(Dispatchers.IO) { SaveRestoredTopFolder(this@MusicPlayerViewModel, top).save() }
                showMessage("Top 資料夾已移到 ${top.path}")
            }
            // The top folder must be in the state before restoring, because changeDirectory
            // ignores calls while it is null.
            _state.update { it.copy(topFolder = top) }
            val restored = restoreSession(top, relocatedFrom)
            // With no usable session the browser starts at the top folder; the library scan then
            // runs either way.
            if (!restored) changeDirectory(listOf(top))
            rebuildLibrary()
        }
    }

    /** 反覆尋找上次的 Top 資料夾直到找到：前 15 次每 2 秒一次，之後每 10 秒一次。 */
    private suspend fun waitForSavedTopFolder(saved: SavedTopFolder): FolderRef {
        var attempt = 0
        // Attempts 1 to 14 each wait 2 s, so roughly 28 s pass before the second message at
        // attempt 15, after which every wait is 10 s.
        var top = withContext(Dispatchers.IO) { locateSavedTopFolder(saved) }
        while (top == null) {
            attempt++
            if (attempt == 1) showMessage("等待儲存裝置…")
            if (attempt == RESTORE_ATTEMPTS) {
                showMessage("找不到 Top 資料夾，繼續等待儲存裝置…")
            }
            delay(if (attempt < RESTORE_ATTEMPTS) RESTORE_RETRY_MS else RESTORE_SLOW_RETRY_MS)
            top = withContext(Dispatchers.IO) { locateSavedTopFolder(saved) }
        }
        return top
    }

    private fun loadSavedTopFolder(): SavedTopFolder? =
        runCatching { topFolderStore.load() }.getOrNull()

    /**
     * Tries the saved absolute path first and falls back to the relative path under the saved
     * storage root.
     */
    private fun locateSavedTopFolder(saved: SavedTopFolder): FolderRef? =
        directoryManager.resolveTopFolder(saved.path)
            ?: saved.relative?.let { directoryManager.findTopFolderByRelativePath(it, saved.root) }

    /**
     * 記下 Top 的絕對路徑、所在儲存裝置的根目錄與相對於根目錄的路徑；
     * 絕對路徑找不到時可靠相對路徑重找。
     */
    internal fun savedTopFolderOf(top: FolderRef): SavedTopFolder {
        // For a top folder "/r/Music/Rock" whose root is "/r", the stored relative path is
        // "Music/Rock"; with no root, the relative path is null.
        val root = directoryManager.pathFromRoot(top.path).firstOrNull()?.path
        val relative = root?.let { top.path.removePrefix(it).trim('/') }
        return SavedTopFolder(top.path, root, relative)
    }

    private suspend fun restoreSession(top: FolderRef, relocatedFrom: String?): Boolean {
        // The session is used only when its first folder is the top folder, or its old location if
        // the folder moved.
        val session = withContext(Dispatchers.IO) { sessionStore.load() } ?: return false
        if (session.folder.firstOrNull()?.path != (relocatedFrom ?: top.path)) return false
        // Top 搬移時把記錄的路徑換到新位置
        val folder = if (relocatedFrom == null) session.folder
            else session.folder.map { FolderRef(top.path + it.path.removePrefix(relocatedFrom), it.name) }
        val filePath = if (relocatedFrom == null) session.filePath
            else top.path + session.filePath.removePrefix(relocatedFrom)
        val files = withContext(Dispatchers.IO) { directoryManager.listDirectory(folder.last()).files }
        val index = files.indexOfFirst { it.path == filePath }
        // When the saved file is gone, false makes the caller list the top folder instead.
        if (index < 0) return false
        changeDirectory(folder)
        playTrack(Track(folder, files, index))
        return true
    }

    fun onTopFolderSelected(path: String) {
        // Cancels a restore still waiting for storage, so the user's choice is the one that ends
        // up shown.
        restoreJob?.cancel()
        restoreJob = null
        restoreStarted = true
        consecutiveErrors = 0
        viewModelScope.launch {
            val top = withContext(Dispatchers.IO) { ResolveTopFolder(this@MusicPlayerViewModel, path).resolve() }
            if (top == null) {
                showMessage("無法讀取此資料夾")
                return@launch
            }
            // Picking the same top folder again keeps the current playback; only a different
            // folder stops it and clears the playlist.
            val changed = _state.value.topFolder?.path != top.path
            if (changed) {
                stopPlayback(clearPlaylist = true)
            }
            withContext(Dispatchers.IO) { SaveTopFolder(this@MusicPlayerViewModel, top).save() }
            _state.update { it.copy(topFolder = top) }
            changeDirectory(listOf(top))
            rebuildLibrary()
        }
    }

    /**
     * 變更瀏覽目錄，可指定要選取的項目
     */
    private fun changeDirectory(newDirectory: List<FolderRef>, selectedFolderId: String? = null) {
        if (_state.value.topFolder == null) return
        val currentFolder = newDirectory.lastOrNull() ?: return
        // The old scan is cancelled, and ChangeDirectory also checks that currentDirectory still
        // matches before publishing.
        scanJob?.cancel()

        // Lists are emptied and isScanning set at once; the selection is replaced, so it is
        // cleared unless one is passed.
        _state.update {
            it.copy(
                currentDirectory = newDirectory,
                folderListDirectory = newDirectory,
                folderList = emptyList(),
                fileList = emptyList(),
                isScanning = true,
                selectedFolderId = selectedFolderId
            )
        }

        scanJob = viewModelScope.launch {
            ChangeDirectory(newDirectory, this@MusicPlayerViewModel, currentFolder).run(this)
        }
    }

    fun onFolderItemClicked(item: FolderItem) {
        when (item) {
            FolderItem.GoUp -> goUp()
            FolderItem.GoTop -> goToTop()
            is FolderItem.Folder -> openFolder(item.ref)
        }
    }

    /** 進入子資料夾 */
    private fun openFolder(folder: FolderRef) {
        // Appends to the listed directory, not currentDirectory: when a leaf folder is shown
        // inside its parent, clicking a sibling of /A/B/C opens /A/B/D rather than /A/B/C/D.
        val newDirectory = _state.value.folderListDirectory + folder
        changeDirectory(newDirectory)
    }

    private fun goToTop() {
        val top = _state.value.topFolder ?: return noTopFolder()
        val old = _state.value.currentDirectory
        // Selects the first-level folder that held the old location, e.g. leaving /T/A/B marks A
        // in the top listing.
        changeDirectory(listOf(top), selectedFolderId = old.getOrNull(1)?.path)
    }

    private fun goUp() {
        val old = _state.value.currentDirectory
        if (_state.value.topFolder == null) return noTopFolder()
        if (old.size <= 1) {
            showMessage("已在最上層")
            return
        }
        val newDirectory = old.dropLast(1)
        // Going up from /T/A/B lists /T/A with B selected.
        changeDirectory(newDirectory, selectedFolderId = old.last().path)
    }

    fun nextFolder() = moveToSibling(+1)

    fun previousFolder() = moveToSibling(-1)

    /** 在同一層目錄中移到前一個或後一個資料夾 */
    private fun moveToSibling(step: Int) {
        if (_state.value.topFolder == null) return noTopFolder()
        val directory = _state.value.currentDirectory
        if (directory.size <= 1) {
            showMessage("Top 資料夾沒有同層目錄")
            return
        }
        // The parent is the second-to-last folder, and siblings are found by the last folder's
        // path.
        val parent = directory[directory.size - 2]
        val myPath = directory.last().path
        viewModelScope.launch {
            val siblings = withContext(Dispatchers.IO) { LoadSiblings(this@MusicPlayerViewModel, parent).load() }
            // The user navigated elsewhere while siblings loaded, so the result is dropped.
            if (_state.value.currentDirectory != directory) return@launch
            val index = siblings.indexOfFirst { it.path == myPath }
            val target = siblings.getOrNull(index + step)
            // The index check matters: if the current folder is not found, index is -1 and step +1
            // would otherwise open the first sibling.
            if (index < 0 || target == null) {
                showMessage(if (step > 0) "已是最後一個目錄" else "已是第一個目錄")
                return@launch
            }
            // Replaces only the last folder, keeping the same parent path.
            changeDirectory(directory.dropLast(1) + target)
        }
    }

    // ---- 播放模式 ----

    private fun getPlayOrder(): PlayOrder = when {
        _state.value.isShuffleEnabled && _state.value.isRepeatEnabled -> PlayOrder.FOLDER_SHUFFLE
        _state.value.isShuffleEnabled -> PlayOrder.ALL_SHUFFLE
        _state.value.isRepeatEnabled -> PlayOrder.FOLDER_LOOP
        else -> PlayOrder.ALL_FOLDERS
    }

    /**
     * Built on the playing folder, not the one being browsed.
     */
    private fun currentTrack(index: Int) = Track(_state.value.playingFolder, playlist, index)

    // ---- Transport ----

    /** 檔案列表中點擊檔案：以目前顯示的目錄為播放清單開始播放 */
    fun onFileClicked(file: AudioFile) {
        val state = _state.value
        val index = state.fileList.indexOf(file)
        if (index < 0) return
        consecutiveErrors = 0
        playTrack(Track(state.currentDirectory, state.fileList, index))
    }

    fun play() {
        val state = _state.value
        consecutiveErrors = 0
        when (state.playbackState) {
            PlaybackState.PLAYING -> Unit
            PlaybackState.PAUSED -> {
                audio.resume()
                _state.update { it.copy(playbackState = PlaybackState.PLAYING) }
            }
            PlaybackState.STOPPED -> {
                // When stopped, the selected file in the listing plays first, then the listing's
                // first file, then the last playlist position.
                val selectedIndex = state.selectedFile?.let { state.fileList.indexOf(it) } ?: -1
                when {
                    selectedIndex >= 0 ->
                        playTrack(Track(state.currentDirectory, state.fileList, selectedIndex))
                    state.fileList.isNotEmpty() ->
                        playTrack(Track(state.currentDirectory, state.fileList, 0))
                    playlist.isNotEmpty() && playlistIndex in playlist.indices ->
                        playTrack(currentTrack(playlistIndex))
                    else -> showMessage("目前資料夾沒有音樂檔案")
                }
            }
        }
    }

    fun pause() {
        if (_state.value.playbackState != PlaybackState.PLAYING) return
        audio.pause()
        // Keeps the paused position so the ticker and UI show where it stopped.
        _state.update { it.copy(playbackState = PlaybackState.PAUSED, currentPosition = audio.position) }
    }

    fun nextTrack() {
        consecutiveErrors = 0
        step(forward = true)
    }

    fun previousTrack() {
        consecutiveErrors = 0
        step(forward = false)
    }

    private fun onTrackCompleted() = step(forward = true)

    private fun step(forward: Boolean) {
        // With no playlist yet, a skip acts like play and starts from the current listing.
        if (playlist.isEmpty()) { play(); return }
        trackJob?.cancel()
        trackJob = viewModelScope.launch { Step(forward, this@MusicPlayerViewModel).step() }
    }

    /**
     * 播放失敗後自動跳到下一首；連續失敗次數達到可播曲目數時停下。
     */
    private fun skipAfterError(reason: String) {
        if (playlist.isEmpty()) { showMessage(reason); return }
        trackJob?.cancel()
        trackJob = viewModelScope.launch {
            delay(ERROR_SKIP_DELAY_MS)
            // Folder modes can only reach the playlist, while library modes can reach every track
            // but never fewer than the playlist; e.g. three failures in a three-track folder loop
            // stop the skipping.
            val candidates = when (getPlayOrder()) {
                PlayOrder.FOLDER_LOOP, PlayOrder.FOLDER_SHUFFLE -> playlist.size
                PlayOrder.ALL_FOLDERS, PlayOrder.ALL_SHUFFLE ->
                    allTracks().size.coerceAtLeast(playlist.size)
            }
            if (consecutiveErrors >= candidates) {
                showMessage("沒有可播放的檔案：$reason")
                return@launch
            }
            showMessage("$reason，跳過")
            nextTarget()?.let(::playTrack)
        }
    }

    /** 播放指定曲目，更新狀態並儲存 session */
    internal fun playTrack(track: Track) {
        val file = track.files.getOrNull(track.index) ?: return
        // A different list object starts a new folder shuffle; the same list keeps its order.
        if (track.files !== playlist) shuffleOrder.clear()
        playlist = track.files
        playlistIndex = track.index

        _state.update {
            it.copy(
                playbackState = PlaybackState.PLAYING,
                currentPlayingFile = file,
                playingFolder = track.folder,
                selectedFile = file,
                currentPosition = 0L,
                duration = 0L
            )
        }
        val session = Session(track.folder, file.path)
        // session 在單一執行緒上依序寫入
        viewModelScope.launch(sessionDispatcher) { sessionStore.save(session) }
        audio.play(file.uri)
    }

    // ---- 播放順序 ----

    internal suspend fun nextTarget(): Track? = when (getPlayOrder()) {
        // Wraps around, e.g. after index 4 of 5 files it plays index 0.
        PlayOrder.FOLDER_LOOP -> currentTrack(if (playlistIndex + 1 < playlist.size) playlistIndex + 1 else 0)
        PlayOrder.FOLDER_SHUFFLE -> {
            ensureFolderShuffle()
            // Past the end of the order, a fresh shuffled round starts.
            if (shufflePos + 1 < shuffleOrder.size) shufflePos++ else newFolderShuffleRound()
            currentTrack(shuffleOrder[shufflePos])
        }
        PlayOrder.ALL_FOLDERS -> if (playlistIndex + 1 < playlist.size) {
            currentTrack(playlistIndex + 1)
        } else {
            // At the end of a folder it plays the first track of the next library folder; null
            // when the library is empty.
            neighbourFolder(+1)?.let { Track(it.path, it.files, 0) }
        }
        PlayOrder.ALL_SHUFFLE -> {
            if (ensureAllShuffle()) {
                if (allShufflePos + 1 < allShuffle.size) allShufflePos++ else newAllShuffleRound()
                allShuffle[allShufflePos]
            } else {
                null
            }
        }
    }

    internal suspend fun previousTarget(): Track? = when (getPlayOrder()) {
        PlayOrder.FOLDER_LOOP ->
            currentTrack(if (playlistIndex > 0) playlistIndex - 1 else playlist.lastIndex)
        PlayOrder.FOLDER_SHUFFLE -> {
            ensureFolderShuffle()
            // Going back from the start of the order jumps to its end without reshuffling.
            shufflePos = if (shufflePos > 0) shufflePos - 1 else shuffleOrder.lastIndex
            currentTrack(shuffleOrder[shufflePos])
        }
        PlayOrder.ALL_FOLDERS -> if (playlistIndex > 0) {
            currentTrack(playlistIndex - 1)
        } else {
            // Going back from the first track plays the previous library folder's last track.
            neighbourFolder(-1)?.let { Track(it.path, it.files, it.files.lastIndex) }
        }
        PlayOrder.ALL_SHUFFLE -> {
            if (ensureAllShuffle()) {
                allShufflePos = if (allShufflePos > 0) allShufflePos - 1 else allShuffle.lastIndex
                allShuffle[allShufflePos]
            } else {
                null
            }
        }
    }

    /** 曲庫中正在播放資料夾的前一個或後一個資料夾，首尾循環；曲庫為空時回 null */
    private suspend fun neighbourFolder(step: Int): LibraryFolder? {
        val folders = awaitLibrary()
        if (folders.isEmpty()) return null
        val current = _state.value.playingFolder.lastOrNull()?.path
        // Library folders are matched by the path of their deepest folder against the playing
        // folder.
        val index = folders.indexOfFirst { it.path.last().path == current }
        // If the playing folder is not in the library, forward starts at the first folder and
        // backward at the last.
        val target = if (index < 0) {
            if (step > 0) 0 else folders.lastIndex
        } else {
            // floorMod wraps both ways, e.g. index 0 with step -1 among 5 folders gives 4.
            Math.floorMod(index + step, folders.size)
        }
        return folders[target]
    }

    private fun ensureFolderShuffle() {
        // The order is kept while it covers the whole playlist and its cursor still points at the
        // playing index; otherwise it restarts with the current track first.
        if (shuffleOrder.size == playlist.size && shuffleOrder.getOrNull(shufflePos) == playlistIndex) return
        val others = playlist.indices.filter { it != playlistIndex }.shuffled()
        shuffleOrder = (listOf(playlistIndex) + others).toMutableList()
        shufflePos = 0
    }

    private fun newFolderShuffleRound() {
        shuffleOrder = playlist.indices.shuffled().toMutableList()
        if (shuffleOrder.size > 1 && shuffleOrder[0] == playlistIndex) {
            // 新一輪不以剛播完的曲目開頭
            shuffleOrder[0] = shuffleOrder[1].also { shuffleOrder[1] = shuffleOrder[0] }
        }
        shufflePos = 0
    }

    /** 準備全域打亂佇列：目前曲目放在第一，其餘全域打亂；回傳是否可播放 */
    private suspend fun ensureAllShuffle(): Boolean {
        val currentPath = _state.value.currentPlayingFile?.path
        // The queue is kept while its cursor entry is the file now playing.
        if (allShuffle.getOrNull(allShufflePos)?.file?.path == currentPath && allShuffle.isNotEmpty()) return true
        val tracks = allTracks()
        if (tracks.isEmpty()) return false
        // The playing track goes first, taking one entry if its path repeats; if it is not in the
        // library, the queue is entirely random.
        val (current, rest) = tracks.partition { it.file.path == currentPath }
        allShuffle = (current.take(1) + rest.shuffled()).toMutableList()
        allShufflePos = 0
        return true
    }

    private suspend fun newAllShuffleRound() {
        val currentPath = _state.value.currentPlayingFile?.path
        allShuffle = allTracks().shuffled().toMutableList()
        // Swaps the first two tracks when the new round would repeat the one just played.
        if (allShuffle.size > 1 && allShuffle[0].file.path == currentPath) {
            // 新一輪不以剛播完的曲目開頭
            allShuffle[0] = allShuffle[1].also { allShuffle[1] = allShuffle[0] }
        }
        allShufflePos = 0
    }

    /** 全域曲目列表，依 [library] 順序展開 */
    private suspend fun allTracks(): List<Track> = awaitLibrary().flatMap { folder ->
        folder.files.indices.map { Track(folder.path, folder.files, it) }
    }

    private fun rebuildLibrary() {
        val top = _state.value.topFolder ?: return
        // The old scan is cancelled and the library queue cleared, because its tracks belong to
        // the previous library.
        library?.cancel()
        allShuffle.clear()
        library = viewModelScope.async(Dispatchers.IO) {
            // Passing isActive lets the scan stop once this deferred is cancelled.
            directoryManager.scanLibrary(top) { isActive }
        }
    }

    private suspend fun awaitLibrary(): List<LibraryFolder> {
        // Starts a scan on first use when a top folder is set; with none, the library is empty.
        if (library == null) rebuildLibrary()
        val deferred = library ?: return emptyList()
        if (!deferred.isCompleted) showMessage("正在建立歌曲清單…")
        // 曲庫建立失敗或被取消時當作空清單
        return runCatching { deferred.await() }.getOrDefault(emptyList())
    }

    private fun stopPlayback(clearPlaylist: Boolean) {
        trackJob?.cancel()
        audio.stop()
        // A full reset empties the playlist, index and both shuffle queues; otherwise the last
        // file and folder stay shown.
        if (clearPlaylist) {
            playlist = emptyList()
            playlistIndex = -1
            shuffleOrder.clear()
            allShuffle.clear()
        }
        _state.update {
            it.copy(
                playbackState = PlaybackState.STOPPED,
                currentPlayingFile = if (clearPlaylist) null else it.currentPlayingFile,
                playingFolder = if (clearPlaylist) emptyList() else it.playingFolder,
                selectedFile = if (clearPlaylist) null else it.selectedFile,
                currentPosition = 0L,
                duration = if (clearPlaylist) 0L else it.duration
            )
        }
    }

    // ---- 模式與音量 ----

    fun toggleShuffle() {
        val next = !_state.value.isShuffleEnabled
        _state.update { it.copy(isShuffleEnabled = next) }
        // apply() writes the flag in the background; the state is updated first.
        prefs.edit().putBoolean(KEY_SHUFFLE, next).apply()
    }

    fun toggleRepeat() {
        val next = !_state.value.isRepeatEnabled
        _state.update { it.copy(isRepeatEnabled = next) }
        prefs.edit().putBoolean(KEY_REPEAT, next).apply()
    }

    fun toggleMute() = audio.toggleMute()

    fun volumeUp() = audio.volumeUp()

    fun volumeDown() = audio.volumeDown()

    /**
     * 定期把播放位置、長度、音量與靜音狀態同步到畫面狀態，有變化才更新。
     */
    private fun startProgressTicker() {
        viewModelScope.launch {
            while (isActive) {
                val state = _state.value
                // The player position is read only while a file is loaded and not stopped;
                // otherwise the stored position stays.
                val position = if (state.currentPlayingFile != null &&
                    state.playbackState != PlaybackState.STOPPED
                ) audio.position else state.currentPosition
                val duration = if (audio.hasTrack()) {
                    // A duration of zero or less keeps the previous value.
                    audio.duration.takeIf { it > 0 } ?: state.duration
                } else {
                    state.duration
                }
                val volume = audio.volume
                val maxVolume = audio.maxVolume
                val muted = audio.isMuted
                // The state is copied only when at least one value changed.
                if (position != state.currentPosition ||
                    duration != state.duration ||
                    volume != state.volume ||
                    maxVolume != state.maxVolume ||
                    muted != state.isMuted
                ) {
                    _state.update {
                        it.copy(
                            currentPosition = position,
                            duration = duration,
                            volume = volume,
                            maxVolume = maxVolume,
                            isMuted = muted
                        )
                    }
                }
                delay(TICK_MS)
            }
        }
    }

    private fun noTopFolder() {
        showMessage("請先按「選 Top 資料夾」")
    }

    /** 顯示訊息，[MESSAGE_MS] 後自動清除 */
    private fun showMessage(text: String) {
        // Cancelling the earlier clear timer gives each new message its full display time.
        messageJob?.cancel()
        _state.update { it.copy(message = text) }
        messageJob = viewModelScope.launch {
            delay(MESSAGE_MS)
            _state.update { it.copy(message = null) }
        }
    }

    private companion object {
        /** 訊息顯示多久後自動清除 */
        const val MESSAGE_MS = 2500L
        const val KEY_SHUFFLE = "shuffle"
        const val KEY_REPEAT = "repeat"
        const val RESTORE_RETRY_MS = 2_000L
        const val RESTORE_SLOW_RETRY_MS = 10_000L
        const val RESTORE_ATTEMPTS = 15
        /** 進度更新間隔 */
        const val TICK_MS = 500L
        /** 播放失敗後等待多久再跳下一首 */
        const val ERROR_SKIP_DELAY_MS = 300L
        /** 啟動後延遲多久才檢查更新 */
        const val UPDATE_CHECK_DELAY_MS = 45_000L
    }

    override fun onCleared() {
        // Releases the player and closes the session thread.
        audio.release()
        sessionDispatcher.close()
    }

    private enum class PlayOrder {
        FOLDER_SHUFFLE, ALL_SHUFFLE, FOLDER_LOOP, ALL_FOLDERS
    }

    /**
     * A folder path, its files and an index into them; file throws if the index is out of range.
     */
    internal data class Track(val folder: List<FolderRef>, val files: List<AudioFile>, val index: Int) {
        val file get() = files[index]
    }
}

/**
 * Joins the folder names, e.g. names Music and Rock give "/Music/Rock", and an empty list gives an
 * empty string.
 */
fun pathOf(folders: List<FolderRef>): String =
    if (folders.isEmpty()) ""
    else folders.joinToString(separator = "/", prefix = "/") { it.name }
