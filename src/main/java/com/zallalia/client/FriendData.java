/*
 * Holds one friend's display data, with public fields that callers set directly.
 */
package com.zallalia.client;

import android.graphics.Bitmap;

import org.json.JSONArray;

public class FriendData implements Comparable<FriendData> {
    public String name = "";

    public String id = "";

    public Bitmap pic = null;
    
    public JSONArray configs = null;
    
    public boolean inRange = false;
    
    /**
     * Defaults to -1 until a caller sets an index.
     */
    public int inRangeConfigIndex = -1;
    
    public boolean sponsored = false;
    
    public String sponsoredMsg = "";

    /**
     * Orders only by inRange: an in-range friend comes before an out-of-range one (-1 or 1), and
     * any two friends in the same group compare as 0.
     */
    public int compareTo(FriendData fd) {
        int rc = 0;
        if (inRange && !fd.inRange) {
            rc = -1;
        } else if (!inRange && fd.inRange) {
            rc = 1;
        } else {
            rc = 0;
        }
        return rc;
    }
}
