// Stand-in for ActiveAndroid (com.activeandroid): the FROM part of a query, with only what the app uses.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds "head FROM table [joins] [WHERE (a) AND (b)] [ORDER BY ...]". Joins and where clauses
 * are kept apart, so a where() may come before a join. Arguments are bound as text; a Boolean
 * becomes 1/0 and a Model its Id.
 */
public final class From {
    private final Class<? extends Model> type;
    private final String head;
    private final StringBuilder joins = new StringBuilder();
    private final List<String> wheres = new ArrayList<>();
    private final List<String> args = new ArrayList<>();
    private String orderBy;

    /** head is the "SELECT ..." part, or null for a Delete. */
    From(Class<? extends Model> type, String head) {
        this.type = type;
        this.head = head;
    }

    public Join innerJoin(Class<? extends Model> table) {
        return new Join(this, "INNER", table);
    }

    public Join leftJoin(Class<? extends Model> table) {
        return new Join(this, "LEFT", table);
    }

    From addJoin(String kind, Class<? extends Model> table, String on) {
        joins.append(' ').append(kind).append(" JOIN ").append(ActiveAndroid.getTableName(table)).append(" ON ").append(on);
        return this;
    }

    public From where(String clause) {
        wheres.add(clause);
        return this;
    }

    public From where(String clause, Object... args) {
        wheres.add(clause);
        for (Object arg : args) {
            if (arg instanceof Boolean) {
                arg = (Boolean) arg ? 1 : 0;
            } else if (arg instanceof Model) {
                arg = ((Model) arg).getId();
            }
            this.args.add(arg.toString());
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** Runs the query and returns its rows; a Delete deletes the matching rows and returns null. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (head == null) {
            ActiveAndroid.getDatabase().delete(ActiveAndroid.getTableName(type),
                    wheres.isEmpty() ? null : condition(), arguments());
            return null;
        }
        return (List<T>) (List<?>) ActiveAndroid.query(type, toSql(), arguments());
    }

    /** The first row (the query with LIMIT 1), or null. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        List<Model> rows = ActiveAndroid.query(type, toSql() + " LIMIT 1", arguments());
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    /** Number of rows the query returns. */
    public int count() {
        return (int) android.database.DatabaseUtils.longForQuery(ActiveAndroid.getDatabase(),
                "SELECT COUNT(*) FROM (" + toSql() + ")", arguments());
    }

    private String condition() {
        return "(" + String.join(") AND (", wheres) + ")";
    }

    private String[] arguments() {
        return args.toArray(new String[0]);
    }

    private String toSql() {
        return head + " FROM " + ActiveAndroid.getTableName(type) + joins
                + (wheres.isEmpty() ? "" : " WHERE " + condition())
                + (orderBy == null ? "" : " ORDER BY " + orderBy);
    }
}
