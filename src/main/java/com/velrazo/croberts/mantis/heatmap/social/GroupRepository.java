package com.velrazo.croberts.mantis.heatmap.social;

import java.util.ArrayList;

/**
 * Groups, following and followers. They live on the server, which this build does not reach, so
 * the lists stay empty.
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
