package br.com.mellafen.influencer.player

import android.content.Intent
import android.widget.Toast
import br.com.mellafen.influencer.BaseActivity
import br.com.mellafen.influencer.R
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer

/**
 * A screen with a YouTube player: a failure the user can mend gets the recovery dialog, any other
 * an error toast, and a return from the dialog retries the initialization.
 */
abstract class YoutubeFailureRecoveryActivity : BaseActivity(), YouTubePlayer.OnInitializedListener {
    private val RECOVERY_DIALOG_REQUEST = 1

    override fun onInitializationFailure(provider: YouTubePlayer.Provider?, errorReason: YouTubeInitializationResult?) {
        if (errorReason != null && errorReason.isUserRecoverableError) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show()
        } else {
            Toast.makeText(this, getString(R.string.youtube_error_msg).format(errorReason.toString()), Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            getYouTubePlayerProvider()?.initialize(getString(R.string.youtube_api_key), this)
        }
    }

    abstract fun getYouTubePlayerProvider(): YouTubePlayer.Provider?
}
