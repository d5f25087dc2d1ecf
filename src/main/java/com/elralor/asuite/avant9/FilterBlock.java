/*
 * Holds five package-visible byte values and has no behavior of its own.
 */
package com.elralor.asuite.avant9;

public class FilterBlock {
    byte value1;
    byte value2;
    byte value3;
    byte value4;
    byte value5;
}
