package com.velrazo.croberts.mantis.heatmap.subuser;

import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.IdGenerator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subusers of this device, stored as a JSON array of {"guid", "name"} under "subusers". The
 * selected one is stored under "current_subuser_guid".
 */
public class SubuserManager {
    private static SubuserManager instance;

    private final ArrayList<Subuser> subusers = new ArrayList<>();

    public static SubuserManager getInstance() {
        if (instance == null) {
            instance = new SubuserManager();
            instance.load();
        }
        return instance;
    }

    /**
     * Reads the stored subusers again.
     */
    public static void reload() {
        getInstance().load();
    }

    private void load() {
        subusers.clear();
        JSONArray array = AppPreferences.getJsonArray("subusers");
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && o.optString("guid", null) != null) {
                subusers.add(new Subuser(o.optString("guid"), o.optString("name")));
            }
        }
    }

    public ArrayList<Subuser> getSubusers() {
        return subusers;
    }

    /**
     * Null for a null or unknown guid.
     */
    public Subuser findByGuid(String guid) {
        if (guid == null) return null;
        for (Subuser s : subusers) {
            if (guid.equals(s.guid)) {
                return s;
            }
        }
        return null;
    }

    /**
     * The selected subuser, null when none is selected.
     */
    public Subuser getCurrentSubuser() {
        return findByGuid(AppPreferences.getString("current_subuser_guid", null));
    }

    /**
     * Adds a subuser with a new guid and stores the list.
     */
    public Subuser addSubuser(String name) {
        Subuser subuser = new Subuser(IdGenerator.nextId(), name);
        subusers.add(subuser);
        JSONArray array = new JSONArray();
        for (Subuser s : subusers) {
            JSONObject o = new JSONObject();
            try {
                o.put("guid", s.guid);
                o.put("name", s.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(o);
        }
        AppPreferences.putJsonArray("subusers", array);
        return subuser;
    }

    /**
     * Selects the subuser new sessions are stored under; the primary one (no guid) clears the
     * selection.
     */
    public void setCurrentSubuser(Subuser subuser) {
        AppPreferences.putString("current_subuser_guid", subuser == null ? null : subuser.guid);
    }
}
