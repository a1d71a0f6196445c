// The views of layout/activity_main.xml that its screen reads, found by id, as Kotlin Android
// Extensions generated them (that plugin does not exist for this Maven build).
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import br.com.mellafen.influencer.R

val Activity.btnFilter: ImageButton get() = findViewById(R.id.btnFilter)
val Activity.btnLogout: Button get() = findViewById(R.id.btnLogout)
val Activity.layoutMain: FrameLayout get() = findViewById(R.id.layoutMain)
val Activity.menuCategories: FrameLayout get() = findViewById(R.id.menuCategories)
val Activity.pager: ViewPager get() = findViewById(R.id.pager)
val Activity.recyclerCategories: RecyclerView get() = findViewById(R.id.recyclerCategories)
val Activity.tab: TabLayout get() = findViewById(R.id.tab)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
