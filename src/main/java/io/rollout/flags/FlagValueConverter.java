/*
 * Converts flag values between their typed form and the string form, with one shared converter
 * each for boolean, string, int and double. RoxStringBase keeps defaults and variations as strings
 * made by toStringValue, and parses condition results and stored defaults back with
 * fromStringValue.
 */
package io.rollout.flags;

/**
 * Turns a flag's value into the string that freezing, overrides and conditions use, and back.
 */
public interface FlagValueConverter<T> {
    String toStringValue(T value);

    T fromStringValue(String value);

    FlagValueConverter<Boolean> BOOLEAN = new FlagValueConverter<Boolean>() {
        public String toStringValue(Boolean value) { return String.valueOf(value); }
        // Boolean.valueOf gives true only for "true" in any letter case, so any other text, null
        // included, becomes false instead of failing.
        public Boolean fromStringValue(String value) { return Boolean.valueOf(value); }
    };

    FlagValueConverter<String> STRING = new FlagValueConverter<String>() {
        public String toStringValue(String value) { return value; }
        public String fromStringValue(String value) { return value; }
    };

    FlagValueConverter<Integer> INT = new FlagValueConverter<Integer>() {
        public String toStringValue(Integer value) { return String.valueOf(value); }
        // Integer.valueOf throws NumberFormatException on text such as "1.5" or null; the
        // evaluator in RoxStringBase catches that and falls back to the default.
        public Integer fromStringValue(String value) { return Integer.valueOf(value); }
    };

    FlagValueConverter<Double> DOUBLE = new FlagValueConverter<Double>() {
        public String toStringValue(Double value) { return String.valueOf(value); }
        public Double fromStringValue(String value) { return Double.valueOf(value); }
    };
}
