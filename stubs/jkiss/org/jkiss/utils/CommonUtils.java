// Stand-in for the maker's org.jkiss utility library, written from the driver's calls.
package org.jkiss.utils;

public class CommonUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
