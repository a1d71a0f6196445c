/*
 * Handles the result of an MP3 download request for PostActivity. On a successful response with a
 * body, the file is saved on a background thread. The UI thread then re-enables download, hides
 * the progress spinner, reports the outcome and hands a saved file to the audio helper. Network
 * failures and unsuccessful or empty responses restore the same controls and show an error toast.
 */
package br.com.mellafen.influencer.posts

import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import br.com.mellafen.influencer.R
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PostActivityDownloadMp3Callback(private val activity: PostActivity) : Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
        // Re-enables download and hides the spinner so the screen does not stay in a loading state
        // after a failure.
        activity.exoPlayerAudioHelper?.enableDownload(true)
        activity.findViewById<ProgressBar>(R.id.progressAudioImage).visibility = View.GONE
        t?.printStackTrace()

        Toast.makeText(activity, "Não foi possível fazer o download do áudio", Toast.LENGTH_SHORT).show()
    }

    override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
        val body = response?.body()

        if(Log.isLoggable(activity.loggerTag, Log.INFO)) {
            Log.i(activity.loggerTag, "onResponse")
        }

        // A successful status with a null body is treated like a failed status and falls through
        // to the error branch.
        if (response != null && response.isSuccessful && body != null) {
            if(Log.isLoggable(activity.loggerTag, Log.INFO)) {
                Log.i(activity.loggerTag, "entrou is successful")
            }

            // Saving runs off the main thread so the UI is not blocked; its boolean result is
            // carried into the UI block below.
            doAsync {
                if(Log.isLoggable(activity.loggerTag, Log.INFO)) {
                    Log.i(activity.loggerTag, "entrou doAsync")
                }

                val success = activity.saveMp3(body)

                activity.runOnUiThread {
                    if(Log.isLoggable(activity.loggerTag, Log.INFO)) {
                        Log.i(activity.loggerTag, "entrou runOnUiThread")
                    }

                    activity.exoPlayerAudioHelper?.enableDownload(true)
                    activity.findViewById<ProgressBar>(R.id.progressAudioImage).visibility = View.GONE

                    if (success) {
                        Toast.makeText(activity, "Download completo", Toast.LENGTH_SHORT).show()

                        // The saved MP3 is passed to the player only after a successful save.
                        activity.exoPlayerAudioHelper?.setFileAudio(activity.mp3Saved())
                    } else {
                        Toast.makeText(activity, "Não foi possível fazer o download", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        else {
            activity.exoPlayerAudioHelper?.enableDownload(true)
            activity.findViewById<ProgressBar>(R.id.progressAudioImage).visibility = View.GONE

            Toast.makeText(activity, "Não foi possível fazer o download do áudio", Toast.LENGTH_SHORT).show()
        }
    }
}
