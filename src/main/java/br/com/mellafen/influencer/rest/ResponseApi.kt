/*
 * Models a JSON response envelope: a list of typed resources, an optional error and string
 * metadata, each nullable so a body may carry any subset of them. Each Data pairs a type string,
 * matched against the companion constants, with an attributes object. Setting Data.id pushes the
 * id into that object, so an id sent beside the attributes ends up on the domain model.
 */
package br.com.mellafen.influencer.rest

import br.com.mellafen.influencer.posts.Answer
import br.com.mellafen.influencer.posts.Category
import br.com.mellafen.influencer.posts.Comment
import br.com.mellafen.influencer.posts.Post
import br.com.mellafen.influencer.user.Customer

import com.google.gson.Gson

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

data class ResponseApi<T>(val data: List<Data<T>>?,
                          val errors: Error?,
                          val meta: Map<String, String>?) : AnkoLogger {

    companion object {
        val TYPE_CUSTOMER = "customer"
        val TYPE_INFLUENCER = "influencer"
        val TYPE_CATEGORIES: String = "categories"
        val TYPE_POSTS: String = "posts"
        val TYPE_POST: String = "post"
        val TYPE_LIKE: String = "like"
        val TYPE_COMMENTS: String = "comments"
        val TYPE_COMMENT: String = "comment"
        val TYPE_REPORT: String = "report_comment"
        val TYPE_ANSWER: String = "answer"
        val TYPE_ANSWERS: String = "answers"
    }

    data class Data<T>(
        val type: String,
        val attributes: T) : AnkoLogger {

        // Passes the id on to the wrapped attributes according to the resource type
        var id: Int = -1
            set(value) {
                info { "cat_type $type / id $value" }
                // Only categories, posts/post, customer, comments and answer/answers reach an
                // attributes object, and any other type string leaves attributes unchanged. A
                // matching type whose attributes are of another class throws ClassCastException.
                if (type == ResponseApi.TYPE_CATEGORIES)
                    (attributes as Category).id = value
                else if (type == ResponseApi.TYPE_POSTS || type == ResponseApi.TYPE_POST)
                    (attributes as Post).id = value
                else if (type == ResponseApi.TYPE_CUSTOMER)
                    (attributes as Customer).id = value
                else if (type == ResponseApi.TYPE_COMMENTS)
                    (attributes as Comment).id = value
                else if (type == ResponseApi.TYPE_ANSWER || type == ResponseApi.TYPE_ANSWERS)
                    (attributes as Answer).id = value
            }

        override fun toString(): String {
            // Renders this entry, type and attributes included, as JSON with a new Gson instance
            // on each call.
            return Gson().toJson(this)
        }
    }

    data class Error(val status: Int, val title: String, val detail: String)
}
