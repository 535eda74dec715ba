// Stand-in for ActiveAndroid (com.activeandroid): the SELECT builder, with only what the app uses.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * SELECT [DISTINCT] columns; no columns means "*".
 */
public final class Select {
    private final String columns;
    private boolean distinct;

    public Select(String... columns) {
        this.columns = columns.length == 0 ? "*" : String.join(", ", columns);
    }

    public Select distinct() {
        distinct = true;
        return this;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, "SELECT " + (distinct ? "DISTINCT " : "") + columns);
    }
}
