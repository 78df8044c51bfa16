/*
 * Each dot is a TextView built in code, with the same centered glyph on every position and only
 * its color changing on bind. Both setters redraw every dot, so the current page can move without
 * resetting the count, and the count can change without losing the current page.
 */
package com.velrazo.croberts.mantis.adapter;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.archery.R;

/**
 * One dot per page of a pager; the dot of the current page is red, the others gray.
 */
public class PageIndicatorAdapter extends RecyclerView.Adapter<PageIndicatorAdapter.DotHolder> {
    private int pageCount = 0;
    /**
     * Counted from 0. A value outside 0 to pageCount - 1 leaves every dot gray.
     */
    private int currentPage = 0;

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        notifyDataSetChanged();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        notifyDataSetChanged();
    }

    @Override
    public DotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView dot = new TextView(parent.getContext());
        dot.setGravity(Gravity.CENTER);
        dot.setText("\u25CF");
        return new DotHolder(dot);
    }

    @Override
    public void onBindViewHolder(DotHolder holder, int position) {
        // With pageCount 3 and currentPage 1, the dots come out gray, red, gray.
        int color = position == currentPage ? R.color.mantisRed : R.color.cellGray;
        holder.dot.setTextColor(ContextCompat.getColor(holder.dot.getContext(), color));
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }

    static class DotHolder extends RecyclerView.ViewHolder {
        final TextView dot;

        DotHolder(TextView dot) {
            super(dot);
            this.dot = dot;
        }
    }
}
