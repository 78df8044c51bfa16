package com.velrazo.croberts.mantis.heatmap.social;

/**
 * A training group the user belongs to.
 */
public class Group {
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
