/*
 * Data for one tutorial page, Serializable so it can travel in fragment arguments.
 */
package br.com.mellafen.influencer.tutorial

import android.support.annotation.DrawableRes
import java.io.Serializable

data class ItemTutorial(val title: String, val text: String, val color: Int, @DrawableRes val imageResId: Int): Serializable
