/*
 * Builds the tutorial screen by zipping four parallel resource arrays (titles, texts, color ids,
 * image ids) into ItemTutorial items, giving them to the pager adapter, and binding the tab strip
 * to the pager.
 */
package br.com.mellafen.influencer.tutorial

import android.content.res.TypedArray
import android.os.Bundle
import br.com.mellafen.influencer.BaseActivity
import br.com.mellafen.influencer.R
import kotlinx.android.synthetic.main.activity_tutorial.*

class TutorialActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        initPager()
    }

    private fun initPager() {
        val titles: Array<String> = resources.getStringArray(R.array.tutorialTitles)
        val texts: Array<String> = resources.getStringArray(R.array.tutorialTexts)
        val colors: TypedArray = resources.obtainTypedArray(R.array.tutorialColors)
        val images: TypedArray = resources.obtainTypedArray(R.array.tutorialImages)
        val tutorials: MutableList<ItemTutorial> = mutableListOf()
        // Counts by titles, so texts must hold at least as many entries; -1 is the fallback id for
        // colors and images.
        for (i in titles.indices) {
            val tutorial: ItemTutorial = ItemTutorial(title = titles[i],
                    text = texts[i],
                    color = colors.getResourceId(i, -1),
                    imageResId = images.getResourceId(i, -1))
            tutorials.add(tutorial)
        }
        // Recycled only after every id has been copied out.
        colors.recycle()
        images.recycle()
        pager.adapter = TutorialPagerAdapter(supportFragmentManager, tutorials)
        tab.setupWithViewPager(pager)
    }
}
