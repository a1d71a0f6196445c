// The views of layout/activity_tutorial.xml that its screen reads, found by id, as Kotlin Android
// Extensions generated them (that plugin does not exist for this Maven build).
package kotlinx.android.synthetic.main.activity_tutorial

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import br.com.mellafen.influencer.R

val Activity.pager: ViewPager get() = findViewById(R.id.pager)
val Activity.tab: TabLayout get() = findViewById(R.id.tab)
