package com.fc.lk.sdk.utils;

import android.content.Context;

/**
 * Finds the app's resources by name through its R class, which also holds the styleable indexes
 * that Resources.getIdentifier can't find.
 */
public class ResourceUtils {

    /**
     * The value of the field name in R.type of the app, or 0 when there is none.
     */
    public static int getResourceId(Context context, String type, String name) {
        try {
            Class<?> r = Class.forName(context.getPackageName() + ".R$" + type, true,
                    context.getClassLoader());
            return r.getField(name).getInt(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            return 0;
        }
    }

    /**
     * The attributes to pass to obtainStyledAttributes to read the one attribute attrName, which
     * is then at index 0.
     */
    public static int[] getStyleable(Context context, String attrName) {
        // When the attribute is not found, the array holds 0.
        return new int[]{getResourceId(context, "attr", attrName)};
    }
}
