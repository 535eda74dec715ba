// Stand-in for ActiveAndroid (com.activeandroid): the Model base class, with only what the app uses.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

/**
 * A row of the table named by the subclass's @Table. Its @Column fields are stored as INTEGER
 * (int, long, boolean as 1/0, Date as epoch millis, a Model as its Id), REAL (double) or TEXT.
 */
public abstract class Model {
    private Long mId;

    public Model() {
    }

    /** The row's Id, null until the first save(). */
    public final Long getId() {
        return mId;
    }

    /** Inserts the row the first time (setting the Id), then updates it by Id. */
    public final void save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.columns(getClass())) {
                String name = ActiveAndroid.columnName(field);
                Object value = field.get(this);
                if (value instanceof Model) {
                    value = ((Model) value).getId();
                } else if (value instanceof Boolean) {
                    value = (Boolean) value ? 1 : 0;
                } else if (value instanceof Date) {
                    value = ((Date) value).getTime();
                }
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        String table = ActiveAndroid.getTableName(getClass());
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insert(table, null, values);
        } else {
            ActiveAndroid.getDatabase().update(table, values, "Id = ?", new String[]{mId.toString()});
        }
    }

    /** The rows of type whose foreignKey column holds this row's Id. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(ActiveAndroid.getTableName(type) + "." + foreignKey + " = ?", getId())
                .execute();
    }

    /**
     * Fills the fields from the first cursor column of each name. A NULL column gives null (a
     * primitive keeps its value); a Model column loads its row, cached instance first.
     */
    final void load(Cursor cursor, List<String> names, long id) {
        mId = id;
        ActiveAndroid.cache(this);
        try {
            for (Field field : ActiveAndroid.columns(getClass())) {
                int index = names.indexOf(ActiveAndroid.columnName(field));
                if (index < 0) {
                    continue;
                }
                Class<?> type = field.getType();
                Object value;
                if (cursor.isNull(index)) {
                    if (type.isPrimitive()) {
                        continue;
                    }
                    value = null;
                } else if (type == int.class || type == Integer.class) {
                    value = cursor.getInt(index);
                } else if (type == long.class || type == Long.class) {
                    value = cursor.getLong(index);
                } else if (type == boolean.class || type == Boolean.class) {
                    value = cursor.getInt(index) != 0;
                } else if (type == double.class || type == Double.class) {
                    value = cursor.getDouble(index);
                } else if (type == Date.class) {
                    value = new Date(cursor.getLong(index));
                } else if (Model.class.isAssignableFrom(type)) {
                    value = ActiveAndroid.load(type.asSubclass(Model.class), cursor.getLong(index));
                } else {
                    value = cursor.getString(index);
                }
                field.set(this, value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
