/*
 * Base activity that wraps each activity's context with Calligraphy, so the default font set up in
 * MyApplication applies to its views. It also offers helpers to parse an error body and to hide or
 * show the soft keyboard for the focused view.
 */
package br.com.mellafen.influencer

import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.inputmethod.InputMethodManager

import br.com.mellafen.influencer.rest.ResponseApi

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.jetbrains.anko.AnkoLogger

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

open class BaseActivity: AppCompatActivity(), AnkoLogger {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    fun getResponseError(responseString: String?): ResponseApi<Any>? {
        return try {
            val gson = Gson()
            // An anonymous TypeToken subclass keeps the generic argument at runtime, so Gson
            // builds a ResponseApi<Any> instead of losing the type to erasure.
            val type = object : TypeToken<ResponseApi<Any>>() {}.type
            val error = gson.fromJson<ResponseApi<Any>>(responseString, type)
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "responseString = $responseString ----- error = $error")
            }
            error
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun closeKeyboard() {
        val view = this.currentFocus
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With no focused view there is no window token to pass, so nothing happens.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun showKeyboard() {
        val view = this.currentFocus
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (view != null) {
            imm.showSoftInput(view, 0)
        }
    }

}
