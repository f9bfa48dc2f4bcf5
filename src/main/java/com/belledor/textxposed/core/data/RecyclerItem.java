/*
 * Holds two public, mutable strings, actual and replacement, which the constructor sets together.
 */
package com.belledor.textxposed.core.data;

public class RecyclerItem {
    public String actual;
    public String replacement;

    public RecyclerItem(String actual, String replacement) {
        this.actual = actual;
        this.replacement = replacement;
    }
}
