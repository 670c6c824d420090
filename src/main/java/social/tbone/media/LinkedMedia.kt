/*
 * Types of the linked-media downloader: the choices a download request carries, what a probe
 * reports about a media URL, and the stages a download goes through.
 */
package social.tbone.media

import kotlinx.serialization.Serializable

@Serializable
enum class LinkedMediaType { VIDEO, AUDIO }

@Serializable
enum class LinkedVideoFormat(val ext: String) { MP4("mp4"), WEBM("webm"), MKV("mkv") }

@Serializable
enum class LinkedAudioFormat(val ext: String) { MP3("mp3"), M4A("m4a"), OPUS("opus"), WAV("wav"), FLAC("flac") }

@Serializable
enum class LinkedVideoQuality(val maxHeight: Int?) { BEST(null), P1080(1080), P720(720), P480(480), P360(360) }

/** The value is yt-dlp's --audio-quality (0 best, 9 worst). */
@Serializable
enum class LinkedAudioQuality(val ytDlpValue: String) { BEST("0"), MEDIUM("5"), LOW("9") }

@Serializable
data class LinkedMediaFormat(
    val formatId: String,
    val ext: String,
    val height: Int? = null,
    val hasVideo: Boolean,
    val hasAudio: Boolean,
    val filesize: Long? = null,
)

@Serializable
data class LinkedMediaInfo(
    val url: String,
    val title: String,
    val extractor: String,
    val durationSec: Double? = null,
    val thumbnailUrl: String? = null,
    val formats: List<LinkedMediaFormat> = emptyList(),
)

sealed class LinkedMediaDownloadStage {
    data class Starting(val url: String) : LinkedMediaDownloadStage()
    data class Downloading(val percent: Double?) : LinkedMediaDownloadStage()
    object Converting : LinkedMediaDownloadStage()
    data class UploadingToBlossom(val displayName: String, val targetServer: String?) : LinkedMediaDownloadStage()
    data class Done(val blossomUrl: String, val displayName: String, val targetServer: String) : LinkedMediaDownloadStage()
}
