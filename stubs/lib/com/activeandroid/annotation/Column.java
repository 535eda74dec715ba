// Stand-in for ActiveAndroid (com.activeandroid): the @Column annotation, with only what the app uses.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Model field as a column. A Model-typed field becomes a foreign key to the target's Id.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    enum ForeignKeyAction {
        SET_NULL, CASCADE, NO_ACTION;

        /** SQL text of the action, e.g. "SET NULL". */
        public String sql() {
            return name().replace('_', ' ');
        }
    }

    /** Column name; the field name when empty. */
    String name() default "";

    boolean index() default false;

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    ForeignKeyAction onUpdate() default ForeignKeyAction.NO_ACTION;
}
