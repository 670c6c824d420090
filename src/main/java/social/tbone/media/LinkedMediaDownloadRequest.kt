/*
 * Describes a serializable request to download media from a linked URL, carrying the desired media
 * type, formats, qualities, an optional explicit format id and an optional target server.
 */
package social.tbone.media

import kotlinx.serialization.Serializable

/**
 * Only url is required, so a decoded request that names nothing else asks for the best-quality MP4
 * video, with no explicit format id or target server.
 */
@Serializable
data class LinkedMediaDownloadRequest(
    val url: String,

    val mediaType: LinkedMediaType = LinkedMediaType.VIDEO,
    val videoFormat: LinkedVideoFormat = LinkedVideoFormat.MP4,
    val audioFormat: LinkedAudioFormat = LinkedAudioFormat.MP3,

    val videoQuality: LinkedVideoQuality = LinkedVideoQuality.BEST,
    val audioQuality: LinkedAudioQuality = LinkedAudioQuality.BEST,

    val explicitFormatId: String? = null,

    val targetBlossomServer: String? = null
)
