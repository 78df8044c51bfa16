/*
 * Binds each AlgorithmInfo to an item_algorithm row and marks the row that AlgorithmRepository
 * holds as enabled for its type. Tapping a row stores that algorithm as its type's choice, redraws
 * every row so the mark moves, and then tells the SelectionListener. The options button only
 * forwards to the listener. setAlgorithms keeps the caller's list object itself and does not
 * redraw the list.
 */
package com.velrazo.croberts.mantis.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.algorithm.AlgorithmInfo;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRepository;
import com.velrazo.croberts.mantis.archery.R;

import java.util.ArrayList;

/**
 * Lists algorithms, the enabled one of its type marked. Tapping a row enables it; tapping its
 * options opens the algorithm's options.
 */
public class AlgorithmListAdapter extends RecyclerView.Adapter<AlgorithmListAdapter.ViewHolder> {

    /**
     * Both callbacks are optional, because a click checks for a null listener before calling.
     */
    public interface SelectionListener {
        void openAlgorithmOptions(AlgorithmInfo algorithmInfo);

        /**
         * Runs after the tapped algorithm is stored, so the repository already returns it for its
         * type.
         */
        void finishIfUnavailable(AlgorithmInfo algorithmInfo);
    }

    private ArrayList<AlgorithmInfo> algorithms = new ArrayList<>();
    /**
     * May stay null; a row tap then only stores the choice and redraws.
     */
    private SelectionListener selectionListener;

    public void setAlgorithms(ArrayList<AlgorithmInfo> algorithms) {
        this.algorithms = algorithms;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public int getItemCount() {
        return algorithms.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_algorithm, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(algorithms.get(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final View selected;
        private final View options;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            selected = itemView.findViewById(R.id.selected);
            options = itemView.findViewById(R.id.button_options);
        }

        void bind(final AlgorithmInfo info) {
            name.setText(info.code);
            // equals compares type and code only, so a stored code "E1" for type "E" marks the row
            // holding E1.
            boolean enabled = info.equals(AlgorithmRepository.getInstance().getAlgorithm(info.type));
            // INVISIBLE rather than GONE keeps the mark's space, so the names stay aligned across
            // rows.
            selected.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlgorithmRepository.getInstance().setAlgorithm(info);
                    // Every row is redrawn because the previously enabled row of the same type
                    // must lose its mark too.
                    notifyDataSetChanged();
                    if (selectionListener != null) selectionListener.finishIfUnavailable(info);
                }
            });
            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionListener != null) selectionListener.openAlgorithmOptions(info);
                }
            });
        }
    }
}
