package br.com.mellafen.influencer.main

/**
 * The API's influencer resource: the name and picture shown on every post.
 */
data class Influencer(val name: String, val image: String?)
