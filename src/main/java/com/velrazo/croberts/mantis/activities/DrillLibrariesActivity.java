/*
 * Shows the drill libraries as pages of a ViewPager, one LibraryFragment per library, with a row
 * of tabs above that is kept in step with the pager. The list from Library.getAll feeds both
 * adapters, and selectedIndex is the state they share. Swiping updates it and redraws the tabs;
 * tapping a tab sets it and moves the pager. Every page change also asks each attached
 * LibraryFragment to refresh.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.fragments.LibraryFragment;
import com.velrazo.croberts.mantis.heatmap.Library;

import java.util.ArrayList;

public class DrillLibrariesActivity extends BaseActivity {

    /**
     * Loaded once in onCreate; both adapters index into it, so its order fixes the order of tabs
     * and pages.
     */
    private ArrayList<Library> libraries;
    private LibraryPagerAdapter libraryAdapter;
    private LibraryTabAdapter tabAdapter = new LibraryTabAdapter();
    private ViewPager viewPager;
    /**
     * Index of the highlighted tab; starts at 0, matching the pager's first page.
     */
    private int selectedIndex;

    /**
     * Refreshes every LibraryFragment the fragment manager currently holds, whichever page is
     * selected.
     */
    private void refreshFragments(final int pos) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LibraryFragment) {
                ((LibraryFragment) fragment).refresh();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_drill_libraries);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final RecyclerView tabs = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.libraries);

        libraries = Library.getAll();
        int numLibraries = libraries.size();
        // One grid column per library puts all tabs in a single row; GridLayoutManager requires a
        // span count of at least 1.
        tabs.setLayoutManager(new GridLayoutManager(this, numLibraries));
        tabs.setAdapter(tabAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stores the new page before redrawing, so bind sees it when choosing each tab's
                // highlight.
                selectedIndex = position;
                tabAdapter.notifyDataSetChanged();
                refreshFragments(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // FragmentPagerAdapter calls getItem only for pages the fragment manager does not already
        // hold.
        libraryAdapter = new LibraryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(libraryAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public class LibraryTabAdapter extends RecyclerView.Adapter<LibraryTabAdapter.TabViewHolder> {

        @Override
        public int getItemCount() {
            return libraries.size();
        }

        @Override
        public void onBindViewHolder(TabViewHolder holder, int position) {
            holder.bind(libraries.get(position), position);
        }

        @Override
        public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_library_tab, parent, false);

            return new TabViewHolder(view);
        }

        public class TabViewHolder extends RecyclerView.ViewHolder {

            private TextView label;

            public TabViewHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.name);
            }

            public void bind(final Library library, final int pos) {
                label.setText(library.getName());
                // Holders are reused, so the non-selected branch must clear any highlight left
                // from an earlier bind; 0 is a fully transparent colour.
                if (selectedIndex == pos) {
                    label.setBackgroundColor(getResources().getColor(R.color.cellGray));
                } else {
                    label.setBackgroundColor(0);
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is found again from the bound library; if a library
                        // appeared twice, indexOf would pick the first match. setCurrentItem fires
                        // onPageSelected only when the page actually changes.
                        selectedIndex = libraries.indexOf(library);
                        viewPager.setCurrentItem(selectedIndex);
                        // Redraws here as well, because tapping the already-current tab fires no
                        // onPageSelected.
                        tabAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }


    private class LibraryPagerAdapter extends FragmentPagerAdapter {

        public LibraryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call makes a new fragment and hands it its library through setLibrary before it
            // is attached.
            Library library = libraries.get(position);
            LibraryFragment fragment = new LibraryFragment();
            fragment.setLibrary(library);
            return fragment;
        }

        @Override
        public int getCount() {
            return libraries.size();
        }
    }
}
