package com.caltaro.carplayer.filesystem

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.CancellationException

class MusicDirectoryManager(private val context: Context) {

    /** True once the user has granted audio/storage read permission. */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, STORAGE_PERMISSION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Storage roots: each mounted volume plus the browsable entries under /storage; primary
     * shared storage is used only when nothing else was found.
     */
    fun storageRoots(): List<FolderRef> {
        val roots = linkedMapOf<String, FolderRef>()
        val storageManager = context.getSystemService(StorageManager::class.java)
        storageManager?.storageVolumes.orEmpty().forEach { volume ->
            if (volume.state != Environment.MEDIA_MOUNTED &&
                volume.state != Environment.MEDIA_MOUNTED_READ_ONLY
            ) {
                return@forEach
            }
            val dir = volumeDirectory(volume) ?: return@forEach
            val label = volume.getDescription(context).takeUnless { it.isNullOrBlank() }
                ?: dir.name
            roots.putIfAbsent(dir.absolutePath, FolderRef(dir.absolutePath, label))
        }
        // Also enumerate /storage, skipping the virtual entries that aren't real, browsable mounts.
        val fallback = File("/storage")
        fallback.listFiles().orEmpty()
            .filter { it.name !in IGNORED_STORAGE_ENTRIES && it.isDirectory && it.listFiles() != null }
            .forEach { dir ->
                roots.putIfAbsent(dir.absolutePath, FolderRef(dir.absolutePath, dir.name))
            }
        if (roots.isEmpty()) {
            val primary = Environment.getExternalStorageDirectory()
            roots[primary.absolutePath] = FolderRef(primary.absolutePath, "")
        }
        return roots.values.toList()
    }

    /** Mount point of a volume — the public API on R+, a hidden method on older releases. */
    private fun volumeDirectory(volume: StorageVolume): File? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            volume.directory
        } else {
            runCatching {
                StorageVolume::class.java.getMethod("getPathFile").invoke(volume) as? File
            }.getOrNull()
        }

    /** Path from a root down to [path], root included, for breadcrumbs. */
    fun pathFromRoot(path: String): List<FolderRef> {
        val root = storageRoots()
            .filter { path == it.path || path.startsWith(it.path.trimEnd('/') + "/") }
            .maxByOrNull { it.path.length } ?: return emptyList()
        val tail = path.removePrefix(root.path).trim('/').split('/')
            .filter { it.isNotEmpty() }
        val result = mutableListOf(root)
        tail.forEach { result += FolderRef("${result.last().path.trimEnd('/')}/$it", it) }
        return result
    }

    /**
     * A [FolderRef] for the directory at [path], labelled like its storage root when it is one,
     * or null when it isn't a readable directory.
     */
    fun resolveTopFolder(path: String): FolderRef? {
        val dir = File(path)
        if (!dir.isDirectory || dir.listFiles() == null) return null
        val matchingRoot = storageRoots().firstOrNull { it.path == dir.absolutePath }
        return FolderRef(dir.absolutePath, (matchingRoot?.name ?: dir.name).ifEmpty { dir.absolutePath })
    }

    /**
     * Looks for [relative] under each known storage root, trying [exceptRoot] last, and
     * resolves the first readable match. Returns null when [relative] is blank or no root
     * contains it.
     */
    fun findTopFolderByRelativePath(relative: String, exceptRoot: String?): FolderRef? {
        if (relative.isBlank()) return null
        val roots = storageRoots().sortedBy { it.path == exceptRoot } // exceptRoot sorts last
        for (root in roots) {
            val candidate = File(root.path, relative)
            if (candidate.isDirectory && candidate.listFiles() != null) {
                return resolveTopFolder(candidate.absolutePath)
            }
        }
        return null
    }

    fun listDirectory(directory: FolderRef): DirectoryContent {
        val folders = mutableListOf<FolderRef>()
        val files = mutableListOf<AudioFile>()
        runCatching {
            val dir = File(directory.path)
            dir.listFiles().orEmpty().forEach { child ->
                val name = child.name
                when {
                    name.startsWith(".") -> Unit
                    child.isDirectory -> folders += FolderRef(child.absolutePath, name)
                    isAudioFile(name) -> files += AudioFile(child.absolutePath, name)
                }
            }
        }
        return DirectoryContent(
            folders = folders.sortedWith(compareBy(NATURAL_ORDER) { it.name }),
            files = files.sortedWith(compareBy(NATURAL_ORDER) { it.name }),
        )
    }

    fun listSubFolders(directory: FolderRef): List<FolderRef> = listDirectory(directory).folders

    /**
     * Walks [top]'s subtree and returns every folder that directly holds audio files.
     * Each result carries its path from [top]; folders are visited depth-first in natural order.
     */
    fun scanLibrary(top: FolderRef, isActive: () -> Boolean = { true }): List<LibraryFolder> {
        val result = mutableListOf<LibraryFolder>()
        // Canonical paths already walked, so a folder reachable under several paths is
        // scanned only once.
        val visited = LinkedHashSet<String>()
        fun walk(current: List<FolderRef>) {
            if (!isActive()) throw CancellationException("library scan cancelled")
            val canonical = runCatching { File(current.last().path).canonicalPath }
                .getOrDefault(current.last().path)
            if (!visited.add(canonical)) return
            val content = listDirectory(current.last())
            if (content.files.isNotEmpty()) result += LibraryFolder(current, content.files)
            content.folders.forEach { walk(current + it) }
        }
        walk(listOf(top))
        return result
    }

    companion object {
        // Entries under /storage that are virtual/aliases rather than real browsable volumes.
        private val IGNORED_STORAGE_ENTRIES = setOf("self", "emulated", "enc_emulated", "sdcard0")
        // Android 13 and later use READ_MEDIA_AUDIO; older releases use READ_EXTERNAL_STORAGE.
        val STORAGE_PERMISSION =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_AUDIO
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
        val NATURAL_ORDER = Comparator<String> { a, b -> naturalCompare(a, b) }
        val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "flac", "wav", "ogg")

        fun isAudioFile(name: String): Boolean =
            name.substringAfterLast('.', "").lowercase() in AUDIO_EXTENSIONS

        private fun naturalCompare(a: String, b: String): Int {
            var i = 0
            var j = 0
            while (i < a.length && j < b.length) {
                val ca = a[i]
                val cb = b[j]
                if (ca.isDigit() && cb.isDigit()) {
                    val startA = i
                    val startB = j
                    while (i < a.length && a[i].isDigit()) i++
                    while (j < b.length && b[j].isDigit()) j++
                    val na = a.substring(startA, i).trimStart('0')
                    val nb = b.substring(startB, j).trimStart('0')
                    if (na.length != nb.length) return na.length - nb.length
                    val c = na.compareTo(nb)
                    if (c != 0) return c
                } else {
                    val c = ca.lowercaseChar() - cb.lowercaseChar()
                    if (c != 0) return c
                    i++
                    j++
                }
            }
            return (a.length - i) - (b.length - j)
        }
    }
}
