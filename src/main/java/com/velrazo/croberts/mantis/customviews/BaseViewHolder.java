package com.velrazo.croberts.mantis.customviews;

import android.view.View;
import android.widget.TextView;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.util.DisplayUtil;

/**
 * A session row with a title, a date and a detail area. A row that is waiting to be removed
 * (its session disabled) is dimmed and says it can be undone.
 */
public class BaseViewHolder extends SessionViewHolder {

    protected TextView titleLabel;
    protected TextView dateLabel;
    protected View detailView;
    protected View undoView;

    public BaseViewHolder(View itemView) {
        super(itemView);
        titleLabel = itemView.findViewById(R.id.label_title);
        dateLabel = itemView.findViewById(R.id.label_date);
        detailView = itemView.findViewById(R.id.view_detail);
        undoView = itemView.findViewById(R.id.label_undo);
    }

    public void bindSession(Session session) {
        dateLabel.setText(session.timeStamp == null ? "" : DisplayUtil.dateFormat.format(session.timeStamp));
        itemView.setAlpha(session.enabled ? 1f : 0.4f);
        undoView.setVisibility(session.enabled ? View.GONE : View.VISIBLE);
    }
}
