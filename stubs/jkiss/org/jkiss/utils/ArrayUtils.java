// Stand-in for the maker's org.jkiss utility library, written from the driver's calls.
package org.jkiss.utils;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
