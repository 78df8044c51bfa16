package com.velrazo.croberts.mantis.customviews;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row that shows one session. The history list lets only these rows be swiped away.
 */
public class SessionViewHolder extends RecyclerView.ViewHolder {

    public SessionViewHolder(View itemView) {
        super(itemView);
    }
}
