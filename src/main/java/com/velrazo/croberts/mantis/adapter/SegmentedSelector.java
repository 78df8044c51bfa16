/*
 * Gets each segment's label, icon and clicks through one SegmentListener and draws the segment at
 * selectedIndex with the selected border. A click only reports its position to the listener; the
 * highlight moves only when a caller then calls setSelectedIndex or one of its aliases. The layout
 * setters and setListener do not redraw, so after changing them, call refresh or set the
 * selection.
 */
package com.velrazo.croberts.mantis.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.archery.R;

/**
 * A row of segments, one of them selected, for a RecyclerView with a GridLayoutManager. The
 * segments shown are the rows when rows are given (a list of options), otherwise the columns or
 * span (a single row of options); setSegmentCount does not change how many show.
 */
public class SegmentedSelector extends RecyclerView.Adapter<SegmentedSelector.SegmentHolder> {

    /** The callers name the same callbacks differently; each implements one of each pair. */
    public interface SegmentListener {
        /**
         * Forwards to onSegmentSelected, so a listener that overrides only that method still
         * receives clicks; overriding neither makes clicks do nothing.
         */
        default void onSelected(int index) { onSegmentSelected(index); }
        default void onSegmentSelected(int index) { }
        /**
         * Forwards to getTitle, which returns null unless overridden; bind shows a null label as
         * empty text.
         */
        default String getLabel(int index) { return getTitle(index); }
        default String getTitle(int index) { return null; }
        /**
         * The only method without a default, so every listener must supply icons; returning null
         * hides the icon.
         */
        Drawable getIcon(int index);
        default Context getContext() { return null; }
    }

    private SegmentListener listener;
    private int rows = 0;
    private int columns = 0;
    private int segmentCount = 0;
    /**
     * -1 selects no segment, and so does any index not below getItemCount.
     */
    private int selectedIndex = -1;

    public void setListener(SegmentListener listener) { this.listener = listener; }
    public void setSegmentListener(SegmentListener listener) { this.listener = listener; }
    public void setRows(int rows) { this.rows = rows; }
    public void setColumns(int columns) { this.columns = columns; }
    /**
     * Same field as setColumns, so whichever of the two is called last wins.
     */
    public void setSpanCount(int span) { this.columns = span; }
    public void setSegmentCount(int count) { this.segmentCount = count; }

    /**
     * All segments are redrawn, so the previously selected one gets the unselected border back.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public void selectSegment(int index) { setSelectedIndex(index); }
    public void setSelectedSegment(int index) { setSelectedIndex(index); }
    public int getSelectedIndex() { return selectedIndex; }
    public void refresh() { notifyDataSetChanged(); }

    @Override
    public int getItemCount() {
        // With rows 4 and columns 2 the count is 4; with rows 0 and columns 3 it is 3; only when
        // both are 0 is segmentCount used.
        if (rows > 0) return rows;
        if (columns > 0) return columns;
        return segmentCount;
    }

    @Override
    public SegmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SegmentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_segment, parent, false));
    }

    @Override
    public void onBindViewHolder(SegmentHolder holder, int position) {
        holder.bind(position);
    }

    public class SegmentHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final ImageView icon;

        SegmentHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.label_segment);
            icon = itemView.findViewById(R.id.icon_segment);
        }

        void bind(final int position) {
            // Without a listener, a segment shows an empty label and no icon.
            String text = listener == null ? null : listener.getLabel(position);
            Drawable drawable = listener == null ? null : listener.getIcon(position);
            label.setText(text == null ? "" : text);
            icon.setImageDrawable(drawable);
            // GONE rather than INVISIBLE lets the label use the icon's space when no icon is
            // given.
            icon.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
            // setSelected drives any state-based drawables and text colors in the row, while the
            // background is also swapped explicitly on the next line.
            itemView.setSelected(position == selectedIndex);
            itemView.setBackgroundResource(position == selectedIndex ? R.drawable.border_selected_button : R.drawable.border_unselected_button);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is the one captured at bind time; notifyDataSetChanged rebinds
                    // every segment, which keeps it current.
                    if (listener != null) listener.onSelected(position);
                }
            });
        }
    }
}
