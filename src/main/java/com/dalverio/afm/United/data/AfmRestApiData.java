/*
 * A public-field holder of a view type string and two Boolean flags that start false.
 */
package com.dalverio.afm.United.data;

public class AfmRestApiData {
    public String viewType;
    public Boolean updateCheck = false;
    public Boolean cameraCheck = false;
}
