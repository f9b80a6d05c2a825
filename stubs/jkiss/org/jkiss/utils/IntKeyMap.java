// Stand-in for the maker's org.jkiss utility library, written from the driver's calls.
package org.jkiss.utils;

import java.util.HashMap;

public class IntKeyMap<V> extends HashMap<Integer, V> {
}
