/*
 * Hosts a two-page pager with a page indicator; each page fragment is built from its title string
 * in pageTitles. The titles must be filled in onCreate before onActivityCreated sizes the
 * indicator and attaches the adapter made in onCreateView. A shot arriving through
 * NavigationHandler moves the pager to the trace page and passes the shot to any
 * HolsterTraceFragment among the child fragments.
 */
package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrazo.croberts.mantis.adapter.PageIndicatorAdapter;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.NavigationHandler;
import com.velrazo.croberts.mantis.heatmap.Recordable;
import com.velrazo.croberts.mantis.heatmap.Shot;

import java.util.ArrayList;

/**
 * Two-page pager holding the shot list and then the trace. It receives shots only between onResume(),
 * where it registers, and onPause(), where it clears itself.
 */
public class HolsterScreensFragment extends Fragment implements NavigationHandler.ShotListener {

    private RecyclerView pageIndicator;
    private ScreensPagerAdapter pagerAdapter;
    private ViewPager pager;
    private ArrayList<String> pageTitles = new ArrayList<>();
    private PageIndicatorAdapter pageIndicatorAdapter = new PageIndicatorAdapter();



    /**
     * Page 0 is the list and page 1 is the trace, following the order of pageTitles.
     */
    public int getCurrentPage() {
        return pager.getCurrentItem();
    }

    @Override
    public void onShot(Shot shot) {
        // Swipe to last page
        if (shot != null && shot instanceof Recordable) {
            Recordable recordable = (Recordable) shot;
            pager.setCurrentItem(1);

            // Only child fragments the pager has already created are searched; if no trace
            // fragment exists yet, the shot is not forwarded and only the page changes.
            for (androidx.fragment.app.Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment instanceof HolsterTraceFragment) {
                    ((HolsterTraceFragment) fragment).showShot(recordable);
                }
            }
        }

    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // One grid column per title keeps the indicator on a single row. This relies on pageTitles
        // already being filled in onCreate.
        pageIndicatorAdapter.setPageCount(pageTitles.size());
        pageIndicator.setLayoutManager(new GridLayoutManager(getContext(), pageTitles.size()));
        pageIndicator.setAdapter(pageIndicatorAdapter);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int page) {
                // Keeps the indicator in step with swipes as well as with the setCurrentItem call
                // in onShot.
                pageIndicatorAdapter.setCurrentPage(page);
            }
        });
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order here sets the page order, and getItem matches these exact strings.
        pageTitles.add("HolsterListFragment");
        pageTitles.add("HolsterTraceFragment");
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_holster_screens, container, false);

        pager = v.findViewById(R.id.pager);
        pageIndicator = v.findViewById(R.id.pageControl);



        // Built here but attached to the pager in onActivityCreated, after the titles exist.
        pagerAdapter = new ScreensPagerAdapter(getChildFragmentManager());

        return v;
    }


    @Override
    public void onPause() {
        super.onPause();
        // The listener is a single slot on the singleton, so clearing it here stops shots reaching
        // this fragment while it is paused.
        NavigationHandler.getInstance().shotListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering replaces whatever listener was in the slot.
        NavigationHandler.getInstance().shotListener = this;
    }

    /**
     * Child fragments are managed through getChildFragmentManager, so the pages live inside this
     * fragment.
     */
    private class ScreensPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        private ScreensPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {

            String title = pageTitles.get(position);

            switch(title) {
                case "HolsterListFragment": return new HolsterListFragment();
                case "HolsterTraceFragment": return new HolsterTraceFragment();
            }

            // A title that matches neither case returns null.
            return null;
        }

        @Override
        public int getCount() {
            return pageTitles.size();
        }
    }
}
