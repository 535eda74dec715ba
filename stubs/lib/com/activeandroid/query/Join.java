// Stand-in for ActiveAndroid (com.activeandroid): a pending JOIN, with only what the app uses.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Join {
    private final From from;
    private final String kind;
    private final Class<? extends Model> table;

    Join(From from, String kind, Class<? extends Model> table) {
        this.from = from;
        this.kind = kind;
        this.table = table;
    }

    public From on(String on) {
        return from.addJoin(kind, table, on);
    }
}
