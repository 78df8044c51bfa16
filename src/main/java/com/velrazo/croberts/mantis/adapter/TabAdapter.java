/*
 * Renders tabCount tabs whose title, icon and context all come from a TabProvider. The selection
 * indicator is visible only on the tab whose index equals selectedTab. A tap forwards the tab
 * index to the provider and rebinds every tab. The tap does not change selectedTab; it moves only
 * when setSelectedTab is called, so the highlight follows whatever the provider sets before the
 * rebind.
 */
package com.velrazo.croberts.mantis.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.util.ViewThemeUtils;

public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> {

    private TabProvider listener;
    /**
     * Not taken from the provider: the list stays empty until setTabCount is called, and a new
     * count shows only after a rebind.
     */
    private int tabCount = 0;
    private int selectedTab = 0;

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab, parent, false);
        return new TabViewHolder(view);
    }

    public void setListener(TabProvider listener) {
        this.listener = listener;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public void setTabCount(int tabCount) {
        this.tabCount = tabCount;
    }

    @Override
    public int getItemCount() {
        return tabCount;
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        holder.bind(position);
    }

    public interface TabProvider {

        /**
         * Its result only gates the selection styling in bind; a null context leaves the indicator
         * and colours untouched.
         */
        Context getContext();
        /**
         * Called with the adapter position on each bind, so its index range matches 0 to tabCount
         * - 1.
         */
        String getTitle(int index);
        Drawable getIcon(int index);
        void onTabSelected(int index);

    }

    public class TabViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ImageView iconView;
        private View selectionIndicator;

        public TabViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.name);
            iconView = itemView.findViewById(R.id.icon);
            selectionIndicator = itemView.findViewById(R.id.selection_indicator);
        }

        public void bind(final int index) {
            // The tap handler is set even without a provider; in that case a tap only rebinds.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTabSelected(index);
                    }
                    notifyDataSetChanged();
                }
            });

            // Stays null unless a provider exists, so with no provider the title, icon and
            // selection styling are all left as the recycled view last had them.
            Context context = null;

            if (listener != null) {
                context = listener.getContext();

                // The name and icon views are optional in the item layout, and each is filled only
                // when it was found.
                if (nameView != null) {
                    nameView.setText(listener.getTitle(index));
                }

                if (iconView != null) {
                    Drawable icon = listener.getIcon(index);

                    // A null icon hides the view with GONE, so it takes no space and the title
                    // keeps its place.
                    if (icon == null) {
                        iconView.setVisibility(View.GONE);
                    } else {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageDrawable(icon);
                    }
                }
            }

            if (context != null) {
                // The selected tab shows its indicator; the others use INVISIBLE rather than GONE,
                // so every tab keeps the same layout height.
                if (selectedTab == index) {
                    selectionIndicator.setVisibility(View.VISIBLE);

                    if (nameView != null) {
                        nameView.setTextColor(ViewThemeUtils.getThemeColor());
                    }

                    if (iconView != null) {
                        // MULTIPLY tints the icon by multiplying its pixels with the theme colour.
                        iconView.setColorFilter(ViewThemeUtils.getThemeColor(), PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    selectionIndicator.setVisibility(View.INVISIBLE);

                    if (nameView != null) {
                        nameView.setTextColor(ViewThemeUtils.getThemeColor());
                    }

                    if (iconView != null) {
                        iconView.setColorFilter(ViewThemeUtils.getThemeColor(), PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
        }
    }
}
