/*
 * Mutable holder of three package-visible bytes: a step plus lower and upper bounds.
 */
package com.elralor.asuite.avant9;

public class ValueRange {
    byte step;
    byte lower;
    byte upper;
}
