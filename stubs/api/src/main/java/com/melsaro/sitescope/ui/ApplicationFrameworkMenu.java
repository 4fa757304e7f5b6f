// Stand-in for the configuration applet's menu helper that the configuration server ships; see README (stubs/api).
package com.melsaro.sitescope.ui;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds the URL that opens a page for a node of the configuration tree.
 */
public class ApplicationFrameworkMenu {

    public static String buildURLParams(String node, String url) {
        if (node == null) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "node=" + URLEncoder.encode(node, StandardCharsets.UTF_8);
    }
}
