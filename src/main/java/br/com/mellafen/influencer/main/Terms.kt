/*
 * Holds one nullable terms text as an immutable data class.
 */
package br.com.mellafen.influencer.main

data class Terms(
    val terms: String?
)
