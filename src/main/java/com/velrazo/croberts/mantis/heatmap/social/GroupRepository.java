package com.velrazo.croberts.mantis.heatmap.social;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups, following and followers. They live on the server; each account sync brings them in.
 */
public class GroupRepository {
    private static GroupRepository instance;

    private final ArrayList<Group> groups = new ArrayList<>();
    private final ArrayList<Member> following = new ArrayList<>();
    private final ArrayList<Member> followers = new ArrayList<>();

    public static GroupRepository getInstance() {
        if (instance == null) {
            instance = new GroupRepository();
        }
        return instance;
    }

    /**
     * Replaces the lists with the "groups", "following" and "followers" arrays of a sync reply,
     * each entry an object with a "name".
     */
    public void load(JSONObject reply) {
        groups.clear();
        following.clear();
        followers.clear();
        JSONArray list = reply.optJSONArray("groups");
        for (int i = 0; list != null && i < list.length(); i++) {
            groups.add(new Group(list.optJSONObject(i).optString("name")));
        }
        list = reply.optJSONArray("following");
        for (int i = 0; list != null && i < list.length(); i++) {
            following.add(new Member(list.optJSONObject(i).optString("name")));
        }
        list = reply.optJSONArray("followers");
        for (int i = 0; list != null && i < list.length(); i++) {
            followers.add(new Member(list.optJSONObject(i).optString("name")));
        }
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    public ArrayList<Member> getFollowing() {
        return following;
    }

    public ArrayList<Member> getFollowers() {
        return followers;
    }
}
