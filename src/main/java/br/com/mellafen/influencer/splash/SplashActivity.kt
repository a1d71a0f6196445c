/*
 * Shows the splash layout for about one second, then routes the user. With no customer stored in
 * Prefs it opens the tutorial; otherwise it opens whatever intent the messaging service derives
 * from the launch intent and that customer.
 */
package br.com.mellafen.influencer.splash

import android.content.Intent
import android.os.Bundle
import br.com.mellafen.influencer.BaseActivity
import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.notification.MyFirebaseMessagingService
import br.com.mellafen.influencer.tutorial.TutorialActivity
import br.com.mellafen.influencer.util.Prefs

class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        object : Thread() {
            override fun run() {
                Thread.sleep(1000)

                val intent: Intent
                if (Prefs(this@SplashActivity).customer == null) {
                    intent = Intent(this@SplashActivity, TutorialActivity::class.java)
                } else {
                    intent = MyFirebaseMessagingService().getIntentForNotification(getIntent(),
                            Prefs(this@SplashActivity).customer, this@SplashActivity)
                }

                startActivity(intent)
                // Finishing removes the splash from the back stack, so pressing back on the next
                // screen does not return here.
                this@SplashActivity.finish()
            }
        }.start()
    }
}
