package com.velrazo.croberts.mantis.heatmap.social;

/**
 * A user the current user follows or is followed by.
 */
public class Member {
    private final String name;

    public Member(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
