package com.solririo.app.fakecall

import android.os.Bundle
import android.view.Menu

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * The launcher screen: the Call tab (CallFragment) and the History tab (HistoryFragment). The
 * pager adapter is built with the constructor that still calls setUserVisibleHint, through which
 * HistoryFragment refreshes its list when its tab is shown.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The calls stored in earlier runs fill the shared list before the History page is made.
        AppData.mCallArrayList = CallHistoryDBOpenHelper(this).getCallHistory()
        val titles = arrayOf(getString(R.string.tab_call), getString(R.string.tab_history))
        findViewById<ViewPager>(R.id.view_pager).adapter =
            object : FragmentPagerAdapter(supportFragmentManager) {
                override fun getItem(position: Int): Fragment =
                    if (position == 0) CallFragment() else HistoryFragment()

                override fun getCount(): Int = titles.size

                override fun getPageTitle(position: Int): CharSequence = titles[position]
            }
    }

    /**
     * The delete item stays hidden until HistoryFragment.onPrepareOptionsMenu shows it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }
}
