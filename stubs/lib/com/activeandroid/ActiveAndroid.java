// Stand-in for ActiveAndroid (com.activeandroid): the database, transactions and the identity cache,
// over android.database.sqlite. Only what the app uses.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared SQLiteDatabase for every thread, opened once by initialize(). Foreign keys are
 * enforced. Rows read back are kept in an identity cache: the same Id gives the same instance,
 * refreshed from the row each time it is read.
 */
public final class ActiveAndroid {
    private static SQLiteDatabase database;
    private static Map<String, Model> cache;
    private static final Map<Class<?>, List<Field>> COLUMNS = new ConcurrentHashMap<>();

    private ActiveAndroid() {
    }

    /** Opens the database, creating missing tables; later calls do nothing. */
    public static synchronized void initialize(Configuration configuration) {
        if (database != null) {
            return;
        }
        final int cacheSize = configuration.cacheSize;
        cache = new LinkedHashMap<String, Model>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Model> eldest) {
                return size() > cacheSize;
            }
        };
        database = new Helper(configuration).getWritableDatabase();
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    public static void beginTransaction() {
        database.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /** Commits if setTransactionSuccessful() was called, otherwise rolls back. */
    public static void endTransaction() {
        database.endTransaction();
    }

    public static String getTableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /** Runs a SELECT on the table of type and maps each row, matching the first column of each name. */
    public static List<Model> query(Class<? extends Model> type, String sql, String[] args) {
        List<Model> rows = new ArrayList<>();
        Cursor cursor = database.rawQuery(sql, args);
        try {
            List<String> names = Arrays.asList(cursor.getColumnNames());
            // The key column is always looked up as Id here, unlike ActiveAndroid, where the id
            // attribute of @Table can rename it.
            int idIndex = names.indexOf("Id");
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                Model entity = cached(type, id);
                if (entity == null) {
                    entity = type.getDeclaredConstructor().newInstance();
                }
                entity.load(cursor, names, id);
                rows.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    /** The row of type with this Id (cached instance first), or null. */
    static Model load(Class<? extends Model> type, long id) {
        Model entity = cached(type, id);
        if (entity != null) {
            return entity;
        }
        List<Model> rows = query(type, "SELECT * FROM " + getTableName(type) + " WHERE Id = ? LIMIT 1",
                new String[]{String.valueOf(id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Model cached(Class<?> type, long id) {
        synchronized (cache) {
            return cache.get(type.getName() + "@" + id);
        }
    }

    static void cache(Model entity) {
        synchronized (cache) {
            cache.put(entity.getClass().getName() + "@" + entity.getId(), entity);
        }
    }

    /** The @Column fields declared by a model class, in declaration order. */
    static List<Field> columns(Class<?> type) {
        List<Field> fields = COLUMNS.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            COLUMNS.put(type, fields);
        }
        return fields;
    }

    static String columnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    private static class Helper extends SQLiteOpenHelper {
        private final List<Class<? extends Model>> models;
        private final Context context;

        Helper(Configuration configuration) {
            super(configuration.context, configuration.databaseName, null, configuration.databaseVersion);
            models = configuration.modelClasses;
            context = configuration.context;
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            db.setForeignKeyConstraintsEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        /**
         * Tables and indexes that do not exist yet are created, then the app's scripts
         * assets/migrations/<version>.sql run for each version above the old one, in order.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            createTables(db);
            for (int version = oldVersion + 1; version <= newVersion; version++) {
                try (Scanner script = new Scanner(context.getAssets().open("migrations/" + version + ".sql"), "UTF-8")) {
                    for (String statement : script.useDelimiter("\\A").next().split(";")) {
                        if (!statement.trim().isEmpty()) {
                            db.execSQL(statement);
                        }
                    }
                } catch (FileNotFoundException e) {
                    // No script for that version.
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        private void createTables(SQLiteDatabase db) {
            for (Class<? extends Model> type : models) {
                String table = getTableName(type);
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table
                        + "\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : columns(type)) {
                    Class<?> fieldType = field.getType();
                    sql.append(", \"").append(columnName(field)).append("\" ").append(sqlType(fieldType));
                    if (Model.class.isAssignableFrom(fieldType)) {
                        Column column = field.getAnnotation(Column.class);
                        sql.append(" REFERENCES \"").append(getTableName(fieldType)).append("\"(Id) ON DELETE ")
                                .append(column.onDelete().sql()).append(" ON UPDATE ").append(column.onUpdate().sql());
                    }
                }
                db.execSQL(sql.append(')').toString());
                for (Field field : columns(type)) {
                    if (field.getAnnotation(Column.class).index()) {
                        String column = columnName(field);
                        db.execSQL("CREATE INDEX IF NOT EXISTS \"index_" + table + "_" + column + "\" ON \""
                                + table + "\" (\"" + column + "\")");
                    }
                }
            }
        }

        private static String sqlType(Class<?> type) {
            if (type == double.class || type == float.class || type == Double.class || type == Float.class) {
                return "REAL";
            }
            if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
                    || type == Date.class || Model.class.isAssignableFrom(type)) {
                return "INTEGER";
            }
            return "TEXT";
        }
    }
}
