/*
 * Stand-in for com.gu:option (not served), which DirectoryChooser 3.2 calls: an optional value
 * with only the members that library uses.
 */
package com.gu.option;

public final class Option<T> {
    private static final Option<?> NONE = new Option<Object>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<T>(value);
    }

    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public T get() {
        if (value == null) {
            throw new java.util.NoSuchElementException("none.get()");
        }
        return value;
    }

    public void foreach(UnitFunction<? super T> function) {
        if (value != null) {
            function.apply(value);
        }
    }
}
