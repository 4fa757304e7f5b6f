/*
 * Tests Browser's private parseAppletTagAndGetAppletProps through reflection. The method turns
 * applet markup into one map that holds the tag's attributes together with each param's name and
 * value.
 */
package com.mf.java.ui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BrowserTest {
    @SuppressWarnings("unchecked")
    static Map<String, String> props(String appletString) throws Exception {
        // The parser is not public, so it is looked up with getDeclaredMethod, made accessible and
        // called on a new Browser; the map it returns is cast unchecked.
        Method parse = Browser.class.getDeclaredMethod("parseAppletTagAndGetAppletProps", String.class);
        parse.setAccessible(true);
        return (Map<String, String>) parse.invoke(new Browser(), appletString);
    }

    @Test
    void appletMarkupGivesItsAttributesAndParameters() throws Exception {
        Map<String, String> expected = new HashMap<>();
        expected.put("id", "a1");
        expected.put("code", "x.Boot");
        expected.put("codebase", "/topaz/lib");
        expected.put("applet_class", "x.Impl");
        expected.put("cache_archive", "a.jar,b.jar");
        // The two param tags are left unclosed in this markup, yet both become entries next to the
        // three attributes.
        assertEquals(expected, props("<applet id=\"a1\" code=\"x.Boot\" codebase=\"/topaz/lib\"><param name=\"applet_class\" "
                + "value=\"x.Impl\"><param name=\"cache_archive\" value=\"a.jar,b.jar\"></applet>"));
        // markup that is no XML even after the param tags are closed gives no properties
        assertEquals(new HashMap<>(), props("<applet id=\"a1\" code=x.Boot></applet>"));
    }
}
