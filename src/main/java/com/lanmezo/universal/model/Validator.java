/*
 * Supplies small value checks behind a common isValid method, built through static factory methods
 * that each create a new instance. Callers such as the Input enum hold one validator per field and
 * pass in raw values. Each subclass decides acceptance by a full regex match, enum membership,
 * JSON parsing or an exact boxed type, and IgnoreValidator accepts everything.
 */
package com.lanmezo.universal.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.EnumSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Validator {

    public static Validator ofRegex(String regex) {
        return new RegexValidator(regex);
    }

    public static Validator ofEnum(EnumSet<?> values) {
        return new EnumValidator(values);
    }

    public static Validator ofJson(JsonValidator.Type type) {
        return new JsonValidator(type);
    }

    public static Validator ofBoolean() {
        return new BooleanValidator();
    }
    public static Validator ofInteger() {
        return new IntegerValidator();
    }
    public static Validator ofLong() {
        return new LongValidator();
    }
    public static Validator ignore() {
        return new IgnoreValidator();
    }

    public abstract boolean isValid(@Nullable Object object);

    /**
     * Declared abstract so every subclass must give its own description.
     */
    @Override
    public abstract String toString();

    public static class RegexValidator extends Validator {

        private final String regex;

        RegexValidator(String regex) {
            this.regex = regex;
        }

        @Override
        public boolean isValid(Object value) {
            return Pattern.matches(regex, (String) value);
        }

        public String regex() {
            return regex;
        }

        @Override
        public String toString() {
            return "RegexValidator{" +
                    "regex='" + regex + '\'' +
                    '}';
        }
    }

    public static class EnumValidator extends Validator {

        private final EnumSet<?> values;

        EnumValidator(EnumSet<?> values) {
            this.values = values;
        }

        @Override
        public boolean isValid(@Nullable Object object) {
            return values.contains(object);
        }

        /**
         * Returns a copy so callers cannot change the set this validator checks against.
         */
        public EnumSet<?> values() {
            return EnumSet.copyOf(values);
        }

        @Override
        public String toString() {
            return "EnumValidator{" +
                    "values=" + values +
                    '}';
        }
    }

    public static class JsonValidator extends Validator {

        @NonNull
        private final Type type;

        JsonValidator(@NonNull Type type) {
            this.type = type;
        }

        @NonNull
        public Type type() {
            return type;
        }

        @Override
        public boolean isValid(@Nullable Object object) {
            if (object == null || ((String) object).isEmpty()) {
                return false;
            } else {
                try {
                    switch (type) {
                        case OBJECT:
                            new JSONObject((String) object);
                            break;
                        case ARRAY:
                            new JSONArray((String) object);
                            break;
                    }
                    return true;
                } catch (JSONException e) {
                    // noop
                }
                return false;
            }
        }

        @Override
        public String toString() {
            return "JsonValidator{}";
        }

        public enum Type {OBJECT, ARRAY}
    }

    public static class BooleanValidator extends Validator {
        BooleanValidator() {
        }

        @Override
        public boolean isValid(@Nullable Object object) {
            return object instanceof Boolean;
        }

        @Override
        public String toString() {
            return "BooleanValidator{}";
        }
    }

    public static class IntegerValidator extends Validator {
        IntegerValidator() {
        }

        @Override
        public boolean isValid(@Nullable Object object) {
            // Matches only boxed Integer, so a Long or Short holding the same number fails, as
            // does null.
            return object instanceof Integer;
        }

        @Override
        public String toString() {
            return "IntegerValidator{}";
        }
    }

    public static class LongValidator extends Validator {
        LongValidator() {
        }

        @Override
        public boolean isValid(@Nullable Object object) {
            // Matches only boxed Long; an Integer such as 5 is rejected.
            return object instanceof Long;
        }

        @Override
        public String toString() {
            return "LongValidator{}";
        }
    }

    static class IgnoreValidator extends Validator {
        @Override
        public boolean isValid(@Nullable Object object) {
            // Accepts every object, including null.
            return true;
        }

        @Override
        public String toString() {
            return "IgnoreValidator{}";
        }
    }
}
