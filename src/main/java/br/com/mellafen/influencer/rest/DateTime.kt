/*
 * Wraps a Date that Jackson reads and writes as a yyyy-MM-dd HH:mm:ss string in the GMT-3 time
 * zone.
 */
package br.com.mellafen.influencer.rest

import com.fasterxml.jackson.annotation.JsonFormat

import java.io.Serializable
import java.util.Date

data class DateTime(
    @param:JsonFormat(timezone = "GMT-3", locale = "pt-BR", shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    val date: Date
) :
    Serializable
