/*
 * Shows one cant view per end of ArcheryController's session in a horizontal list. Each cell draws
 * the end's cant, absolute pitch and first problem, offset by the cant adjustment from
 * ArcherySettings for official sessions or from ArcheryController otherwise. The update hooks
 * redraw every cell on the main thread and scroll to the selected end. Tapping a cell selects that
 * end in ArcheryController and then notifies cantListener. The help button opens ArcheryHelpPopup.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryCantView;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryHelpPopup;
import com.velrazo.croberts.mantis.archerytrace.ArcheryController;
import com.velrazo.croberts.mantis.archerytrace.ArcherySettings;
import com.velrazo.croberts.mantis.archerytrace.ArcheryShot;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.Hashtable;

public class ArcheryPitchCantFragment extends ArcheryBaseFragment implements View.OnClickListener {
    private String logTag = "ArcheryPitchCantFragment";
    private CantAdapter cantAdapter = new CantAdapter();
    /**
     * Called after a tapped cell's end has already been made the selected one.
     */
    public interface CantSelectionListener {
        void onCantSelected();
    }

    public CantSelectionListener cantListener;


    // Cant list
    private RecyclerView cantList;

    /** SHOW THE HELP TUTORIAL VIEW **/
    private void showHelp() {
        Activity activity = getActivity();

        // No popup opens once the activity is gone or finishing.
        if(activity == null || activity.isFinishing()) return;

        new ArcheryHelpPopup().show(getActivity());
    }

    public void refreshAdapter() {
        cantAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateCants(ArcheryShot currentEnd, boolean isFollowingLive) {
        Activity activity = getActivity();

        if(activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Redraws every cell; neither argument is read.
                cantAdapter.notifyDataSetChanged();
                int rawIndex = ArcheryController.getInstance().getSelectedIndex();

                // A negative index means no end is selected, so the list stays where it is.
                if(rawIndex >= 0) {
                    Logger.logInfo(logTag, "SCROLL TO " + rawIndex);
                    cantList.scrollToPosition(rawIndex);
                }
            }
        });
    }

    @Override
    public void reloadCants() {
        updateCants(ArcheryController.getInstance().getSelectedEnd(), false);
    }

    @Override
    public void showAllCants() {
        // Redraws the same way as reloadCants, since updateCants ignores its arguments.
        updateCants(null, false);
    }

    @Override
    public void onClearCants() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_archery_pitch_cant, container, false);

        v.findViewById(R.id.button_help).setOnClickListener(this);

        cantList = v.findViewById(R.id.cants);
        cantList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        cantList.setAdapter(cantAdapter);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_help:
                showHelp();
                break;
        }
    }

    private class CantAdapter extends RecyclerView.Adapter<CantAdapter.CantViewHolder> {
        @Override
        public int getItemCount() {
            // The count and the shot for each position both come from ArcheryController, and
            // position i must be the i-th shot of its session.
            return ArcheryController.getInstance().getEndCount();
        }

        @Override
        public void onBindViewHolder(CantViewHolder holder, int i) {
            ArcheryShot shot = (ArcheryShot) ArcheryController.getInstance().getSession().getShots().get(i);
            holder.bind(shot, i);
        }

        @Override
        public CantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_cant, parent, false);
            return new CantViewHolder(v);
        }

        public class CantViewHolder extends RecyclerView.ViewHolder {
            private ArcheryCantView cantView;

            public CantViewHolder(View itemView) {
                super(itemView);
                cantView = itemView.findViewById(R.id.view_cant);
            }

            public void bind(ArcheryShot shot, final int index) {
                // restore runs before computeCant; a null result leaves the cell blank.
                shot.restore();
                Hashtable<String, Float> cant = shot.computeCant();

                // Official sessions use the saved setting; other sessions use the controller's own
                // adjustment.
                if (ArcheryController.getInstance().isOfficial) {
                    cantView.cantOffset = ArcherySettings.getInstance().getCantAdjust();
                } else {
                    cantView.cantOffset = ArcheryController.getInstance().getCantAdjust();
                }

                // A recycled view shows nothing of the shot it was bound to before.
                cantView.cant = cantView.pitch = 0;
                cantView.reading = null;
                cantView.invalidate();

                if(cant != null) {
                    // Reads the table keys "cant" and "absolute_pitch"; the first problem, if any,
                    // becomes the drawn reading.
                    cantView.cant = cant.get("cant");
                    cantView.pitch = cant.get("absolute_pitch");

                    if (shot.problems.size() > 0) {
                        cantView.reading = shot.problems.get(0);
                    }

                    Logger.logInfo(logTag, index + ": pitch " + cantView.pitch + " roll: " + cantView.cant);
                    cantView.invalidate();
                }

                // Marks the selected end with a gray background; other cells are set to 0, which
                // is fully transparent.
                if(index == ArcheryController.getInstance().getSelectedIndex()) {
                    itemView.setBackgroundColor(getResources().getColor(R.color.cellGray40));
                } else {
                    itemView.setBackgroundColor(0);
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener sees the new selection because it is set first.
                        ArcheryController.getInstance().setSelectedEnd(shot);

                        if(cantListener != null) {
                            cantListener.onCantSelected();
                        }
                    }
                });
            }
        }
    }
}
