/*
 * Holds a user's profile as exchanged in JSON with the API; Jackson reads birthdate as a
 * yyyy-MM-dd string in GMT-3 and fills subscriber from the current_subscriber key.
 */
package br.com.mellafen.influencer.user

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.Date

/**
 * Every property is mutable, so screens can change fields after parsing; username alone has a
 * default.
 */
data class Customer(
        var token: String?,
        var name: String,
        var email: String,
        var phone: String?,
        var username: String = "",
        @JsonFormat(shape = JsonFormat.Shape.STRING,
                pattern = "yyyy-MM-dd", locale = "pt-BR",
                timezone = "GMT-3")
        var birthdate: Date?,
        var image: String?,
        var sex: String?,
        var password: String?,
        var id: Int?,
        @JsonProperty("current_subscriber") var subscriber: Boolean?
)
