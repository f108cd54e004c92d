/*
 * A plain record with public fields; until it is filled in, id defaults to -1 and the strings
 * default to empty.
 */
package com.dalverio.afm.United.data;

public class AFMObject {
    public int id = -1;
    public int type = 0;
    public String date = "";
    public String value = "";
    public String position_lat = "";
    public String position_lng = "";
    public String picture = "";
    public String memo = "";
    public boolean single_test = false;
}
