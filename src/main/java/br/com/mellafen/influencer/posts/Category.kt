/*
 * Holds a category's name, slug and optional id.
 */
package br.com.mellafen.influencer.posts

data class Category(val name: String, val slug: String, var id: Int? = null)
