/*
 * JSON model of an answer to a comment on a post, with Jackson mapping the snake_case fields;
 * equality depends only on its ids.
 */
package br.com.mellafen.influencer.posts

import br.com.mellafen.influencer.rest.DateTime

import com.fasterxml.jackson.annotation.JsonProperty

data class Answer(val name: String,
                  val image: String?,
                  @JsonProperty("customer_id") val customerId: Int?,
                  val title: String?,
                  val message: String?,
                  @JsonProperty("post_id") val postId: Int,
                  @JsonProperty("comment_id") val commentId: Int,
                  @JsonProperty("created_at") val createdAt: DateTime,
                  @JsonProperty("updated_at") val updatedAt: DateTime?,
                  var id: Int = 0) {

    /**
     * Text, author and dates are left out, so two answers whose id, commentId and postId match are
     * equal even if their message differs; while id keeps its default of 0, answers to the same
     * comment on the same post are also equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is Answer &&
                other.id == id &&
                other.commentId == commentId &&
                other.postId == postId
    }

    /**
     * Hashes the same three fields that equals compares, so hash-based collections treat answers
     * the same way equals does.
     */
    override fun hashCode(): Int = java.util.Objects.hash(id, commentId, postId)
}
