/*
 * A Parcelable, Gson-mapped record of three strings. Two constructors take the strings directly or
 * read them back from a Parcel. The third turns two string lists into JSON text through GsonUtils.
 * Equality and hashing use only item2 and item3, so two entries with different item1 labels count
 * as equal.
 */
package com.belledor.textxposed.core.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belledor.textxposed.util.GsonUtils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecyclerItemExp implements Parcelable {
    @SerializedName("item1")
    private String item1;

    @SerializedName("item2")
    private String item2;

    @SerializedName("item3")
    private String item3;

    /**
     * item2 and item3 are stored as JSON text made from the lists, not as the lists themselves.
     */
    public RecyclerItemExp(String item1, List<String> item2, List<String> item3) {
        setItem1(item1);
        setItem2(GsonUtils.listToJson(item2));
        setItem3(GsonUtils.listToJson(item3));
    }

    public RecyclerItemExp(String item1, String item2, String item3) {
        setItem1(item1);
        setItem2(item2);
        setItem3(item3);
    }

    /**
     * Reads the three strings in the order writeToParcel writes them. Changing either order swaps
     * the fields on unparcel.
     */
    public RecyclerItemExp(Parcel in) {
        setItem1(in.readString());
        setItem2(in.readString());
        setItem3(in.readString());
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException if item2 or item3 is null. item1 is left out, as in equals.
        int result = 31 + item2.hashCode();
        result = 31 * result + item3.hashCode();
        return result;
    }

    /**
     * Returns false for null or other types. It throws if this item's item2 or item3 is null, but
     * not when only the other object's are.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;
        if (object instanceof RecyclerItemExp) {
            RecyclerItemExp item = (RecyclerItemExp) object;
            sameSame = this.item2.equals(item.item2) && this.item3.equals(item.item3);
        }
        return sameSame;
    }

    public String getItem1() {
        return item1;
    }

    public void setItem1(String item1) {
        this.item1 = item1;
    }

    public String getItem2() {
        return item2;
    }

    public void setItem2(String item2) {
        this.item2 = item2;
    }

    public String getItem3() {
        return item3;
    }

    public void setItem3(String item3) {
        this.item3 = item3;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getItem1());
        dest.writeString(getItem2());
        dest.writeString(getItem3());
    }

    /**
     * The framework uses this to rebuild instances and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<RecyclerItemExp> CREATOR = new Creator<RecyclerItemExp>() {
        @Override
        public RecyclerItemExp createFromParcel(Parcel in) {
            return new RecyclerItemExp(in);
        }

        @Override
        public RecyclerItemExp[] newArray(int size) {
            return new RecyclerItemExp[size];
        }
    };
}
