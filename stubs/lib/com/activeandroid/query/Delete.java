// Stand-in for ActiveAndroid (com.activeandroid): the DELETE builder, with only what the app uses.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * DELETE FROM a table; From.execute() runs it, with the where clauses if any.
 */
public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, null);
    }
}
