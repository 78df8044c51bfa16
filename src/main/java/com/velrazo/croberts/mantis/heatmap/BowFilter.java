/*
 * Narrows the session filter to bow sessions: the bow type and chosen bow setup join the readable
 * filter list, and the setup becomes a bow_id condition on the query built by the parent class.
 * The setup is kept in app preferences, not in a field, so every instance reads the same value and
 * it stays set until reset clears it.
 */
package com.velrazo.croberts.mantis.heatmap;

import android.content.Context;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.archerytrace.Bow;
import com.velrazo.croberts.mantis.util.AppPreferences;

import java.util.ArrayList;

public class BowFilter extends SessionFilter {

    @Override
    protected ArrayList<String> describeFilters(Context context) {
        ArrayList<String> filters = super.describeFilters(context);
        // Type 4 is labelled recurve and 5 compound; any other value adds no type label.
        if (gunType == 4) {
            filters.add(context.getString(R.string.recurve));
        } else if (gunType == 5) {
            filters.add(context.getString(R.string.compound));
        }
        Bow bowSetup = getBowSetup();
        if (bowSetup != null) {
            filters.add(bowSetup.getDisplayName(context, true));
        }
        return filters;
    }

    @Override
    protected QueryBuilder query() {
        QueryBuilder qb = super.query();
        Bow bowSetup = getBowSetup();
        if (bowSetup != null) {
            // The bow_id column is compared against the same serialized string that is stored in
            // preferences.
            qb.conditions.add("bow_id=?");
            qb.arguments.add(bowSetup.serialize());
        }
        return qb;
    }

    @Override
    public void reset() {
        super.reset();
        setBowSetup(null);
    }

    public Bow getBowSetup() {
        String serialized = AppPreferences.getString("FILTER_BOW_SETUP", null);
        return Bow.fromSerialized(serialized);
    }
    public void setBowSetup(Bow bow) {
        AppPreferences.putString("FILTER_BOW_SETUP", bow == null ? null : bow.serialize());
    }

    @Override
    protected void onChanged() {

    }
}
