/*
 * Holds the text fields of one display row and turns its image name into a mipmap resource id.
 */
package com.vellatro.anelloanticoncezionale.model;

import android.content.Context;

public class Event {

    public String title;
    public String description;
    public String days;
    public String imageName;

    public int getImageResourceId(Context context) {
        // This stays -1 only if the lookup throws; getIdentifier itself returns 0 when no such
        // resource exists.
        int resourceId = -1;
        try {
            resourceId = context.getResources().getIdentifier(
                    imageName, "mipmap", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resourceId;
    }

}
