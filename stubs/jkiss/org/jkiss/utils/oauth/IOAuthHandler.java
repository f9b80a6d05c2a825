// Stand-in for the maker's org.jkiss utility library, written from the driver's calls.
package org.jkiss.utils.oauth;

import java.io.IOException;
import java.util.Map;

public interface IOAuthHandler {

    Map<String, String> authorize() throws IOException;
}
