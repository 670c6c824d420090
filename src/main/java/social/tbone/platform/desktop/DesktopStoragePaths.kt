/*
 * Where the desktop engine keeps its data (vault, state) and cache (downloads, staging): a "tpost"
 * folder under $XDG_DATA_HOME and $XDG_CACHE_HOME, or ~/.local/share and ~/.cache.
 */
package social.tbone.platform.desktop

import java.io.File

class DesktopStoragePaths(
    val dataDir: String = File(xdg("XDG_DATA_HOME", ".local/share"), "tpost").path,
    val cacheDir: String = File(xdg("XDG_CACHE_HOME", ".cache"), "tpost").path,
) {
    fun ensureDirectories() {
        File(dataDir).mkdirs()
        File(cacheDir).mkdirs()
    }

    private companion object {
        fun xdg(variable: String, fallback: String): File =
            System.getenv(variable)?.takeIf { it.isNotBlank() }?.let(::File)
                ?: File(System.getProperty("user.home"), fallback)
    }
}
