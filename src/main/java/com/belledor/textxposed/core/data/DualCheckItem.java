/*
 * A mutable row model made of a label and two checkbox states. ListAdapterDualCheck writes the
 * states in place when boxes are clicked.
 */
package com.belledor.textxposed.core.data;

public class DualCheckItem {
    public String item;
    public boolean check1;
    public boolean check2;

    public DualCheckItem(String item, boolean check1, boolean check2) {
        this.item = item;
        this.check1 = check1;
        this.check2 = check2;
    }
}
