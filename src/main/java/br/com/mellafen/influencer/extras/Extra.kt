/*
 * A named link, Serializable so it can be passed in an Intent.
 */
package br.com.mellafen.influencer.extras

import java.io.Serializable

data class Extra(
        val name: String,
        val url: String
): Serializable
