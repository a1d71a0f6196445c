package br.com.mellafen.influencer.util

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Patterns
import br.com.mellafen.influencer.BaseActivity
import br.com.mellafen.influencer.rest.ResponseApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Sets the toolbar as the action bar, with the Up arrow that goes back. */
fun AppCompatActivity.initToolbar(toolbar: Toolbar) {
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    toolbar.setNavigationOnClickListener { onBackPressed() }
}

fun AppCompatActivity.initLightToolbar(toolbar: Toolbar, title: String) {
    initToolbar(toolbar)
    supportActionBar?.title = title
}

fun String.isEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/** More than 3 characters, letters and digits only. */
val String.isUsername: Boolean
    get() = matches(Regex("[A-Za-z0-9]{4,}"))

/** How long ago, in Portuguese: "agora", then minutes, hours and days, then the date. */
fun Date.getPrettyPastTime(): String {
    val minutes = (System.currentTimeMillis() - time) / 60000
    val hours = minutes / 60
    val days = hours / 24
    return when {
        minutes < 1 -> "agora"
        minutes < 60 -> if (minutes == 1L) "há 1 minuto" else "há $minutes minutos"
        hours < 24 -> if (hours == 1L) "há 1 hora" else "há $hours horas"
        days < 7 -> if (days == 1L) "há 1 dia" else "há $days dias"
        else -> SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(this)
    }
}

/** The error body parsed as a ResponseApi, by the hosting BaseActivity's getResponseError. */
@Suppress("UNCHECKED_CAST")
fun <T> Fragment.getResponseError(responseString: String?): ResponseApi<T>? =
        (activity as? BaseActivity)?.getResponseError(responseString) as ResponseApi<T>?
