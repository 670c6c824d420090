/*
 * What the bridge fetchers read off a profile (its posts and a post's pinned comment by the page
 * itself), for every platform, and the media a bridged note carries after upload to Blossom.
 */
package social.tbone.bridge

data class FacebookPinnedCommentData(
    val fingerprint: String,
    val commentId: String?,
    val authorName: String,
    val authorId: String?,
    val createdAtSec: Long,
    val text: String,
    val extractedUrls: List<String> = emptyList(),
    val imageUrls: List<String> = emptyList(),
    val isExplicitlyPinned: Boolean = false,
) {
    val hasPublishableContent: Boolean
        get() = text.isNotBlank() || extractedUrls.isNotEmpty() || imageUrls.isNotEmpty()
}

data class FacebookPostData(
    val fingerprint: String,
    val postId: String?,
    val createdAtSec: Long,
    val text: String,
    val sharedStoryActorName: String? = null,
    val sharedStoryMessage: String? = null,
    val linkTitle: String? = null,
    val linkDomain: String? = null,
    val linkUrl: String? = null,
    val permalinkUrl: String?,
    val imageUrls: List<String> = emptyList(),
    val pinnedComment: FacebookPinnedCommentData? = null,
) {
    val hasPublishableContent: Boolean
        get() = text.isNotBlank() || imageUrls.isNotEmpty() || !sharedStoryMessage.isNullOrBlank() ||
            !linkUrl.isNullOrBlank() || !linkTitle.isNullOrBlank()
}

data class FacebookProfileData(
    val canonicalUrl: String,
    val pageId: String?,
    val name: String,
    val bio: String,
    val avatarUrl: String?,
    val bannerUrl: String?,
    val posts: List<FacebookPostData>,
)

data class UploadedBridgeMedia(val url: String, val sha256: String, val mime: String, val sizeBytes: Long)
