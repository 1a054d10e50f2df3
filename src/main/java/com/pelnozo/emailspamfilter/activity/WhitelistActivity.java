/*
 * Hosts a tabbed ViewPager whose pages come from TabPagerAdapter, with the TabLayout bound to the
 * pager. Other components register PageSelectedListener callbacks through addListener. When the
 * pager reports a selected page, the anonymous listener routes it through dispatchPageSelected to
 * notifyPageSelected, which calls the registered listeners in the order they were added. onCreate
 * also tints the status bar green and sets the action bar title, subtitle and up button.
 */
package com.pelnozo.emailspamfilter.activity;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.pelnozo.emailspamfilter.R;

import tabs.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public final class WhitelistActivity extends AppCompatActivity {

    public interface PageSelectedListener {
        void onPageSelected(int position);
    }

    /**
     * Holds the registered callbacks in insertion order. A listener added twice is called twice
     * for each selection.
     */
    private final List listeners = new ArrayList();

    private void notifyPageSelected(int position) {
        // The cast holds because addListener is the only method in this class that adds entries.
        for (PageSelectedListener it : (List<PageSelectedListener>) this.listeners) {
            it.onPageSelected(position);
        }

    }

    public final void addListener(PageSelectedListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();

        // The status bar colour is set on the window before super.onCreate runs.
        window.setStatusBarColor(getResources().getColor(R.color.green));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitelist);

        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = (ViewPager)findViewById(R.id.view_pager);
        viewPager.setAdapter(tabPagerAdapter);
        TabLayout tabs = (TabLayout)findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 are forwarded. Selecting any other page index does
                // nothing, so a third tab would not reach the listeners.
                switch(position) {
                    case 0:
                       dispatchPageSelected(WhitelistActivity.this,0);
                        return;
                    case 1:
                        dispatchPageSelected(WhitelistActivity.this,1);
                        return;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ActionBar actionBar = getSupportActionBar();
        // Throws a NullPointerException here if the theme provides no action bar, before any of
        // the setters are called.
        Intrinsics.checkNotNull(actionBar);
        actionBar.setTitle("Spam Blocker");
        actionBar.setSubtitle("Whitelist");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Static entry point that lets the anonymous pager listener reach the private
     * notifyPageSelected.
     */
    public static final void dispatchPageSelected(WhitelistActivity activity, int position) {
        activity.notifyPageSelected(position);
    }
}
