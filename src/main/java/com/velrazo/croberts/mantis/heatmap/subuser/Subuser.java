package com.velrazo.croberts.mantis.heatmap.subuser;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;

/**
 * A person who shoots under the current account. The primary subuser is the account holder: it
 * has no guid, and sessions recorded by it have no subuser.
 */
public class Subuser {
    public String guid;
    public String name;

    public Subuser(String guid, String name) {
        this.guid = guid;
        this.name = name;
    }

    /**
     * The primary subuser.
     */
    public static Subuser getDefault() {
        return new Subuser(null, DataController.getInstance().context.getString(R.string.primary_subuser));
    }

    public boolean isPrimary() {
        return guid == null;
    }

    /**
     * True when sessions get no subuser: the primary one, or one without a guid.
     */
    public boolean isNone() {
        return guid == null || guid.isEmpty();
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }
}
