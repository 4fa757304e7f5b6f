/*
 * Checks how SiteScopeAppletStub looks up parameters and builds its code base.
 */
package com.norberen.sitescope.java.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SiteScopeAppletStubTest {
    @Test
    void parametersAreFoundUnderTheirNamesAndBrowserModeIsAlwaysOff() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("baseUrl", "http://h/SiteScope");
        params.put("runningInBrowserMode", "true");
        params.put("", "unnamed");
        SiteScopeAppletStub stub = new SiteScopeAppletStub("http://h/SiteScope/jsp/applets/SiteScope/lib", params, null);
        // A name is matched after trimming spaces and ignoring case, and runningInBrowserMode
        // reads "false" although the map holds "true".
        assertEquals("http://h/SiteScope", stub.getParameter(" baseUrl "));
        assertEquals("false", stub.getParameter("RUNNINGINBROWSERMODE"));
        // A null name finds the entry under the empty name.
        assertEquals("unnamed", stub.getParameter(null));
        assertNull(stub.getParameter("missing"));
        assertEquals("http://h/SiteScope/jsp/applets/SiteScope/lib", stub.getCodeBase().toString());
        // A code base that is no URL gives null instead of an exception.
        assertNull(new SiteScopeAppletStub("no url", params, null).getCodeBase());
    }
}
