/*
 * Shows one image full screen in a zoomable PhotoView, loaded by Glide from the "image" string
 * extra, with a button that closes the screen.
 */
package br.com.mellafen.influencer.posts

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageButton

import br.com.mellafen.influencer.R

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView

class ImageFullActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_full)
        getImageExtra()
        // The close button goes through onBackPressed, so it behaves the same as the system back
        // key.
        findViewById<ImageButton>(R.id.btnClose).setOnClickListener { onBackPressed() }
    }

    fun getImageExtra() {
        // If there is no "image" extra, nothing is loaded and the view stays empty.
        if (intent.hasExtra("image")) {
            Glide.with(applicationContext)
                    .load(intent.getStringExtra("image"))
                    .into(findViewById<PhotoView>(R.id.image))
        }
    }

}
