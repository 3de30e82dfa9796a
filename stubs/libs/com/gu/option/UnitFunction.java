/*
 * Stand-in for com.gu:option (not served): the function Option.foreach hands its value to.
 */
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
