/*
 * Linked-media downloads through the real yt-dlp (and ffmpeg for audio extraction and merging):
 * tool detection, probing a URL for its info and downloading it into a work folder under the cache.
 */
package social.tbone.platform.desktop

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import social.tbone.media.LinkedMediaDownloadRequest
import social.tbone.media.LinkedMediaDownloadStage
import social.tbone.media.LinkedMediaFormat
import social.tbone.media.LinkedMediaInfo
import social.tbone.media.LinkedMediaType

class DesktopMediaDownloader(private val cacheDir: File) {
    data class DownloadedMedia(val file: File, val displayName: String, val workDir: File)

    private val progress = Regex("""\[download]\s+([0-9.]+)%""")

    private fun version(vararg command: String): String? = runCatching {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val firstLine = process.inputStream.bufferedReader().readLine()
        process.waitFor(10, TimeUnit.SECONDS)
        firstLine?.trim()?.takeIf { process.exitValue() == 0 && it.isNotEmpty() }
    }.getOrNull()

    fun detectTools(): DesktopDownloaderAvailability = DesktopDownloaderAvailability(
        ytDlpVersion = version("yt-dlp", "--version"),
        ffmpegVersion = version("ffmpeg", "-version"),
    )

    private fun baseArgs(proxyUrl: String?): List<String> =
        listOf("yt-dlp", "--no-playlist") +
            (proxyUrl?.let { listOf("--proxy", it) } ?: emptyList())

    private fun run(args: List<String>, onLine: (String) -> Unit = {}): String {
        val process = runCatching { ProcessBuilder(args).redirectErrorStream(true).start() }
            .getOrElse { throw IllegalStateException("yt-dlp is not installed or not on PATH") }
        val out = StringBuilder()
        process.inputStream.bufferedReader().forEachLine { line ->
            out.appendLine(line)
            onLine(line)
        }
        val code = process.waitFor()
        check(code == 0) {
            "yt-dlp failed ($code): " + out.lines().lastOrNull { it.contains("ERROR") }.orEmpty().ifEmpty { out.takeLast(300) }
        }
        return out.toString()
    }

    fun probe(url: String, proxyUrl: String?): LinkedMediaInfo {
        val output = run(baseArgs(proxyUrl) + listOf("-J", url))
        val root = Json.parseToJsonElement(output.lines().first { it.startsWith("{") }).jsonObject
        fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
        val formats = (root["formats"]?.jsonArray ?: emptyList()).map { it.jsonObject }.map { f ->
            LinkedMediaFormat(
                formatId = f.str("format_id").orEmpty(),
                ext = f.str("ext").orEmpty(),
                height = (f["height"] as? JsonPrimitive)?.intOrNull,
                hasVideo = f.str("vcodec") != "none",
                hasAudio = f.str("acodec") != "none",
                filesize = (f["filesize"] as? JsonPrimitive)?.longOrNull,
            )
        }
        return LinkedMediaInfo(
            url = url,
            title = root.str("title").orEmpty(),
            extractor = root.str("extractor_key") ?: root.str("extractor").orEmpty(),
            durationSec = (root["duration"] as? JsonPrimitive)?.doubleOrNull,
            thumbnailUrl = root.str("thumbnail"),
            formats = formats,
        )
    }

    fun download(
        request: LinkedMediaDownloadRequest,
        http: OkHttpClient,
        proxyUrl: String?,
        onStage: (LinkedMediaDownloadStage) -> Unit,
    ): DownloadedMedia {
        val workDir = File(cacheDir, "linked-media/${UUID.randomUUID()}").also { it.mkdirs() }
        val formatArgs = when {
            request.explicitFormatId != null -> listOf("-f", request.explicitFormatId)
            request.mediaType == LinkedMediaType.AUDIO -> listOf(
                "-f", "ba/b", "-x",
                "--audio-format", request.audioFormat.ext,
                "--audio-quality", request.audioQuality.ytDlpValue,
            )
            else -> {
                val h = request.videoQuality.maxHeight?.let { "[height<=$it]" }.orEmpty()
                listOf("-f", "bv*$h+ba/b$h/b", "--merge-output-format", request.videoFormat.ext)
            }
        }
        onStage(LinkedMediaDownloadStage.Starting(request.url))
        try {
            run(baseArgs(proxyUrl) + formatArgs + listOf("--newline", "-o", "${workDir.path}/%(title).80B.%(ext)s", request.url)) { line ->
                progress.find(line)?.let { onStage(LinkedMediaDownloadStage.Downloading(it.groupValues[1].toDoubleOrNull())) }
                if (line.startsWith("[ExtractAudio]") || line.startsWith("[Merger]")) onStage(LinkedMediaDownloadStage.Converting)
            }
            val file = workDir.listFiles()?.filter { it.isFile && !it.name.endsWith(".part") }?.maxByOrNull { it.length() }
                ?: error("yt-dlp produced no file")
            return DownloadedMedia(file, file.name, workDir)
        } catch (e: Exception) {
            workDir.deleteRecursively()
            throw e
        }
    }
}
