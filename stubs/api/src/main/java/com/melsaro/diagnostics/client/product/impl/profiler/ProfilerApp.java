// Stand-in for the profiler UI that the diagnostics server ships; see README (stubs/api).
package com.melsaro.diagnostics.client.product.impl.profiler;

import com.melsaro.diagnostics.client.product.impl.enterprise.EnterpriseApp;

/** The profiler UI: shows a window with the arguments it was started with. */
public class ProfilerApp {
    public static void main(String[] args) {
        EnterpriseApp.show("Profiler UI", args);
    }
}
