/*
 * Shows a horizontal strip of shot buttons led by a fixed "Hold" item, so adapter position 0 is
 * Hold and position n shows shots[n-1]. Binding highlights the item at selectedIndex with the
 * number_btn drawable. It shows the my-target marker when a shot's "target_guid" extra equals
 * targetGuid, and always shows it for Hold. A tap stores the tapped position as the selection,
 * passes that item's shot to the listener (null for Hold), and rebinds every item so only one
 * highlight remains.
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
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class ShotCountAdapter extends RecyclerView.Adapter<ShotCountAdapter.ShotCountViewHolder> {

    private ArrayList<Shot> shots = new ArrayList<>();
    private ShotCountListener listener;
    private Drawable selectedDrawable;
    /**
     * Holds an adapter position, not a shot index: 0 is Hold and shot k of the list sits at
     * position k + 1.
     */
    private int selectedIndex = 0;
    /**
     * Compared on each bind with every shot's "target_guid" extra; a change shows only after the
     * items are rebound.
     */
    public String targetGuid;

    public ShotCountAdapter(Context context) {
        selectedDrawable = ContextCompat.getDrawable(context, R.drawable.number_btn);
    }

    @Override
    public void onBindViewHolder(ShotCountViewHolder holder, int position) {
        // The one-slot offset maps positions to shots, e.g. position 3 binds shots.get(2) and
        // position 0 binds null.
        holder.bind(position > 0 ? shots.get(position - 1) : null, position);
    }

    @Override
    public ShotCountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shot, parent, false);
        return new ShotCountViewHolder(view);
    }

    public void setListener(ShotCountListener listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Only the reference is swapped; nothing is rebound here, so the caller has to trigger the
     * refresh.
     */
    public void setShots(ArrayList<Shot> shots) {
        this.shots = shots;
    }

    @Override
    public int getItemCount() {
        // The extra slot is the Hold item, so an empty list still yields one item.
        return shots.size() + 1;
    }

    public interface ShotCountListener {
        void onShotSelected(Shot shot);
    }

    public class ShotCountViewHolder extends RecyclerView.ViewHolder {

        private AutoResizeTextView numberView;
        private View myTargetView;

        public ShotCountViewHolder(View itemView) {
            super(itemView);
            numberView = itemView.findViewById(R.id.shot_number);
            myTargetView = itemView.findViewById(R.id.view_my_target);
        }

        public void bind(final Shot shot, final int position) {
            if (shot == null) {
                numberView.setText("Hold");
            } else {
                // Because of the Hold offset, the adapter position is also the shot's 1-based
                // number.
                numberView.setText(position + "");
            }

            if (selectedIndex == position) {
                numberView.setBackground(selectedDrawable);
            } else {
                numberView.setBackground(null);
            }

            if (shot == null) {
                myTargetView.setVisibility(View.VISIBLE);
            } else {
                // optString never returns null, so equals can be called even when a shot lacks the
                // key.
                String guid = shot.extras.optString("target_guid");
                Logger.logInfo("ShotCountAdapter", "My target guid: "+ targetGuid);

                if (guid.equals(targetGuid)) {
                    myTargetView.setVisibility(View.VISIBLE);
                } else {
                    myTargetView.setVisibility(View.GONE);
                }
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured at bind time becomes the selection, and
                    // notifyDataSetChanged then redraws the old and new highlights together.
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
