/*
 * Holds one like, with the liker's name and the customer id mapped from the JSON field
 * "customer_id".
 */
package br.com.mellafen.influencer.posts

import com.fasterxml.jackson.annotation.JsonProperty

data class Like(
        val name:String,
        @JsonProperty("customer_id") val customerId: Int){
}
