/*
 * Application start-up asks Google Play services to update the security provider and carries on
 * even if that throws. It then sets the default Calligraphy font that BaseActivity relies on and
 * initializes Mobile Ads with the app id from resources.
 */
package br.com.mellafen.influencer

import android.support.multidex.MultiDexApplication

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.security.ProviderInstaller

import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class MyApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        try {
            ProviderInstaller.installIfNeeded(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AvenirNextRegular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build())
        MobileAds.initialize(this, getString(R.string.admob_app_id))
    }
}
