/*
 * Keeps DesktopAppStateData as JSON in one file; update runs under a lock and writes the result
 * through a temporary file before replacing the old one.
 */
package social.tbone.platform.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

class DesktopStateStore(private val file: File) {
    private val lock = Any()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }

    fun read(): DesktopAppStateData = synchronized(lock) {
        if (!file.exists()) DesktopAppStateData()
        else json.decodeFromString(DesktopAppStateData.serializer(), file.readText())
    }

    fun update(transform: (DesktopAppStateData) -> DesktopAppStateData): DesktopAppStateData = synchronized(lock) {
        val next = transform(read())
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(DesktopAppStateData.serializer(), next))
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        next
    }

    fun wipeAll() = synchronized(lock) {
        file.delete()
        Unit
    }
}
