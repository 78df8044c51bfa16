/*
 * Lists shots as numbered buttons with one position per shot and 1-based labels. selectedIndex
 * marks the highlighted button and is also what getSelectedShot reads. A tap moves the selection,
 * hands the tapped shot to the listener and rebinds the whole list. addShot, setShots and
 * clearShots change the data without rebinding, so a refresh is up to the caller.
 */
package com.velrazo.croberts.mantis.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.customviews.AutoResizeTextView;
import com.velrazo.croberts.mantis.heatmap.Shot;

import java.util.ArrayList;

public class ShotListAdapter extends RecyclerView.Adapter<ShotListAdapter.ShotViewHolder> {

    private ArrayList<Shot> shots = new ArrayList<>();
    private ShotListener listener;
    private Drawable selectedDrawable;
    /**
     * An index straight into shots. It starts at 0 and clearShots puts it back to 0.
     */
    private int selectedIndex = 0;

    public ShotListAdapter(Context context) {
        selectedDrawable = ContextCompat.getDrawable(context, R.drawable.number_btn);
    }

    public void addShot(Shot shot) {
        // The shot is appended without a notify, so it shows only once the caller refreshes the
        // list.
        shots.add(shot);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Shot getSelectedShot() {
        // A selection outside the list yields null, e.g. after clearShots the index is 0 but the
        // list is empty.
        if (selectedIndex < 0 || selectedIndex >= shots.size()) return null;
        return shots.get(selectedIndex);
    }

    @Override
    public void onBindViewHolder(ShotViewHolder holder, int position) {
        holder.bind(shots.get(position), position);
    }

    @Override
    public ShotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shot, parent, false);
        return new ShotViewHolder(view);
    }

    public void clearShots() {
        this.shots.clear();
        // Resetting the selection keeps it from pointing past the emptied list; the first shot
        // added afterwards becomes the selected one.
        this.selectedIndex = 0;
    }

    public void setListener(ShotListener listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setShots(ArrayList<Shot> shots) {
        this.shots = shots;
    }

    @Override
    public int getItemCount() {
        return shots.size();
    }

    public interface ShotListener {
        void onShotSelected(Shot shot);
    }

    public class ShotViewHolder extends RecyclerView.ViewHolder {

        private AutoResizeTextView numberView;

        public ShotViewHolder(View itemView) {
            super(itemView);
            numberView = itemView.findViewById(R.id.shot_number);
        }

        public void bind(final Shot shot, final int position) {
            // Labels are 1-based, so position 0 reads "1".
            numberView.setText(position + 1 + "");

            if (selectedIndex == position) {
                numberView.setBackground(selectedDrawable);
            } else {
                numberView.setBackground(null);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection changes before the listener runs, so getSelectedIndex already
                    // returns the tapped position inside the callback.
                    selectedIndex = position;
                    if (listener != null) {
                        listener.onShotSelected(shot);
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }
}
