// Stand-in for ActiveAndroid (com.activeandroid): the database configuration and its builder.
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Database file name, version, identity-cache size and the registered model classes.
 */
public class Configuration {
    final Context context;
    final String databaseName;
    final int databaseVersion;
    final int cacheSize;
    final List<Class<? extends Model>> modelClasses;

    private Configuration(Builder builder) {
        context = builder.context;
        databaseName = builder.databaseName;
        databaseVersion = builder.databaseVersion;
        cacheSize = builder.cacheSize;
        modelClasses = builder.modelClasses;
    }

    public static class Builder {
        private final Context context;
        /**
         * A name or version left unset stays at these fixed defaults in this stub, whereas
         * ActiveAndroid's builder first reads the AA_DB_NAME and AA_DB_VERSION meta-data from the
         * app manifest.
         */
        private String databaseName = "Application.db";
        private int databaseVersion = 1;
        private int cacheSize = 1024;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        public Builder setCacheSize(int cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        @SafeVarargs
        public final Builder setModelClasses(Class<? extends Model>... modelClasses) {
            this.modelClasses.addAll(Arrays.asList(modelClasses));
            return this;
        }

        public Configuration create() {
            return new Configuration(this);
        }
    }
}
