package org.xx.armory.commons;

/**
 * Checks arguments, throwing {@link IllegalArgumentException} which names the argument when a check fails.
 */
public final class Validators {
    private Validators() {
    }

    public static <T> T notNull(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException("argument \"" + name + "\" cannot be null");
        }
        return value;
    }
    public static String notBlank(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("argument \"" + name + "\" cannot be blank");
        }
        return value;
    }
    public static long greaterThan(long value, String name, long bound) {
        if (value <= bound) {
            throw new IllegalArgumentException("argument \"" + name + "\" must be greater than " + bound + ": " + value);
        }
        return value;
    }
    public static long greaterThanOrEqual(long value, String name, long bound) {
        if (value < bound) {
            throw new IllegalArgumentException("argument \"" + name + "\" must be greater than or equal to " + bound + ": " + value);
        }
        return value;
    }
}
