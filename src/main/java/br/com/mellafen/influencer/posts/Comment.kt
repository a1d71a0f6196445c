/*
 * Holds a post comment mapped from snake_case JSON fields. It also keeps local state for loading
 * and showing its answers page by page.
 */
package br.com.mellafen.influencer.posts

import br.com.mellafen.influencer.rest.DateTime

import com.fasterxml.jackson.annotation.JsonProperty

data class Comment(val name: String,
                   val image: String?,
                   @JsonProperty("customer_id")
                   val customerId: Int?,
                   val title: String?,
                   val message: String?,
                   @JsonProperty("post_id")
                   val postId: Int,
                   @JsonProperty("total_answers")
                   var totalAnswers: Int,
                   @JsonProperty("created_at")
                   val createdAt: DateTime,
                   @JsonProperty("updated_at")
                   val updatedAt: DateTime?,
                   var id: Int = 0) {
    /**
     * These are declared in the class body, so they stay out of the constructor and the generated
     * `copy`, `toString` and component functions.
     */
    var answers: MutableList<Answer> = ArrayList()
    var isShowingAnswers = false
    var nextPageAnswers: Int? = null

    /**
     * Equality uses only `id` and `postId`, so two comments with the same pair are equal even when
     * their text differs.
     */
    override fun equals(other: Any?): Boolean {
        return if(other !is Comment) false else id == other.id && postId == other.postId
    }

    override fun hashCode(): Int = java.util.Objects.hash(id, postId)
}
