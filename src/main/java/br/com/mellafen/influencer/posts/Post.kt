/*
 * Holds a post and its attached media as serializable data for Jackson, with @JsonProperty mapping
 * snake_case JSON keys onto camelCase properties.
 */
package br.com.mellafen.influencer.posts

import br.com.mellafen.influencer.rest.DateTime
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Media and the counters are var, so they can be changed after construction; liked and id default
 * to false and 0 when a constructor call omits them.
 */
data class Post(
    val title: String,
    val text: String,
    @JsonProperty("content_subscriber") val contentSubscriber: Int,
    val category: String,
    var media: List<Media>?,
    @JsonProperty("total_comments") var totalComments: Int,
    @JsonProperty("total_likes") var totalLikes: Int,
    @JsonProperty("total_share") var totalShare: Int,
    @JsonProperty("total_views") var totalViews: Int,
    var liked: Boolean = false,
    @JsonProperty("post_url") val postUrl: String?,
    @JsonProperty("created_at") val createdAt: DateTime,
    @JsonProperty("updated_at") val updatedAt: DateTime,
    var id: Int = 0
) : Serializable {

    /**
     * Only video, thumbnail and videoId are nullable, so a JSON null is accepted just for them.
     */
    data class Media(
        val url: String,
        val type: Int,
        @JsonProperty("post_id") val postId: Int,
        val video: String?,
        val thumbnail: String?,
        @JsonProperty("video_id") val videoId: String?,
    ) : Serializable

}
