/*
 * Looks up resource ids by name at runtime through Resources.getIdentifier, for resources known
 * only as strings.
 */
package com.veldenia.util;

import android.content.res.Resources;

public class ResourceUtil {

    /** The id of the named resource of the package, or 0 when it has none. */
    public static int getResourceID(Resources resources, String packageName, String name, String type) {
        return resources.getIdentifier(name, type, packageName);
    }
}
