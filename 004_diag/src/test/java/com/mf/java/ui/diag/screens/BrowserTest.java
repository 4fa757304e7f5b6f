package com.mf.java.ui.diag.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class BrowserTest {
    static Map<String, String> params(String xml) throws Exception {
        return Browser.parseAppletProps(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName("param"));
    }

    @Test
    void paramsBecomePropertiesAndTheFirstAlsoGivesItsAttributeNames() throws Exception {
        Map<String, String> expected = new HashMap<>();
        expected.put("name", "CODE");
        expected.put("value", "x.App");
        expected.put("CODE", "x.App");
        expected.put("cache_archive_ex", "b.jar");
        assertEquals(expected, params("<applet><param name=\"CODE\" value=\"x.App\"/><param name=\"cache_archive_ex\" value=\"a.jar\"/>"
                + "<param name=\"cache_archive_ex\" value=\"b.jar\"/></applet>"));
        assertEquals(new HashMap<>(), params("<applet/>"));
    }

    @Test
    void noembedMarkupOfAPageBecomesXml() throws Exception {
        Method fix = Browser.class.getDeclaredMethod("fixParamTags", String.class);
        fix.setAccessible(true);
        String noembed = "<noembed><xmp>\n\n<applet width=\"100%\"></xmp><param name=\"CODEBASE\" value=\"profiler\">"
                + "<param name=\"fnd_cache_archive\" value=\"a.jar\">\n\n\n</noembed>";
        String xml = (String) fix.invoke(new Browser(), noembed);
        assertEquals("<applet width=\"100%\"><param name=\"CODEBASE\" value=\"profiler\"/><param name=\"fnd_cache_archive\" "
                + "value=\"a.jar\"/></applet>", xml);
        assertEquals("a.jar", params(xml).get("fnd_cache_archive"));
    }
}
