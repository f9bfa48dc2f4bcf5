/*
 * A Gson-mapped holder for three settings: an enabled flag, a dictionary flag and a colour as an
 * int. The JSON keys match the field names.
 */
package com.belledor.textxposed.core.data;

import com.google.gson.annotations.SerializedName;

public class RecyclerItemExpAdd {
    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("dictdata")
    private boolean dictdata;

    @SerializedName("color")
    private int color;

    /**
     * The parameter names differ from the fields: checked sets enabled, dictionary sets dictdata,
     * and eventcolor sets color.
     */
    public RecyclerItemExpAdd(boolean checked, boolean dictionary, int eventcolor) {
        setEnabled(checked);
        setColor(eventcolor);
        setDictdata(dictionary);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDictdata() {
        return dictdata;
    }

    public void setDictdata(boolean dictdata) {
        this.dictdata = dictdata;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
