/*
 * Collects SQL WHERE conditions and their bound arguments for the session queries.
 */
package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.util.DisplayUtil;

import java.util.ArrayList;

public class QueryBuilder {

    public ArrayList<String> arguments = new ArrayList();
    public ArrayList<String> conditions = new ArrayList();

    public String[] getArguments() {
        // Returns null rather than an empty array when no arguments were added.
        return this.arguments.size() == 0 ? null : this.arguments.toArray(new String[this.arguments.size()]);
    }

    @Override
    public String toString() {
        return DisplayUtil.buildWhere(this.conditions);
    }

}
