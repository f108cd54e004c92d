/*
 * A Parcelable value holding a number, a name and two floats, so an entry can be passed between
 * Android components. writeToParcel and readFromParcel must use the same field order (int, string,
 * float, float); CREATOR rebuilds objects through the Parcel constructor.
 */
package com.dalverio.afm.United.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AFMGameMemberObject implements Parcelable {

    private int number;
    private String name;
    private float value;
    private float result_value;

    public AFMGameMemberObject() {

    }

    /**
     * Rebuilds an object from a parcel written by writeToParcel.
     */
    public AFMGameMemberObject(Parcel in) {
        readFromParcel(in);
    }

    public AFMGameMemberObject(int number, String name, float value, float result_value) {
        this.number = number;
        this.name = name;
        this.value = value;
        this.result_value = result_value;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public void setResultValue(float value) {
        this.result_value = value;
    }

    public float getResultValue() {
        return result_value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(number);
        dest.writeString(name);
        dest.writeFloat(value);
        dest.writeFloat(result_value);
    }

    /**
     * The read order must match writeToParcel exactly; swapping two reads would put bytes into the
     * wrong fields.
     */
    private void readFromParcel(Parcel src) {
        number = src.readInt();
        name = src.readString();
        value = src.readFloat();
        result_value = src.readFloat();
    }

    /**
     * The platform looks up this public static CREATOR field to unparcel instances and to allocate
     * typed arrays.
     */
    public static final Creator CREATOR = new Creator() {
        public AFMGameMemberObject createFromParcel(Parcel in) {
            return new AFMGameMemberObject(in);
        }

        public AFMGameMemberObject[] newArray(int size) {
            return new AFMGameMemberObject[size];
        }
    };
}
