/*
 * Requests an interstitial ad with a callback that starts audio playback when an audio helper
 * exists.
 */
package br.com.mellafen.influencer.posts

internal class PostActivityInterstitialAction(private val activity: PostActivity) : () -> Unit {

    override fun invoke() {
        activity.showInterstitialAd {
            activity.exoPlayerAudioHelper?.play()
        }
    }
}
