/*
 * Supplies launcher settings from an ini file and installs one system proxy for all later
 * connections. On first lookup, getProp loads the bundled resource copy of the ini, then overlays
 * a file at the same relative path in the working directory if one exists, and builds a default
 * table. Later lookups use the cached properties, and any key that is still absent falls back to
 * that table. setSystemProxies is separate from the property cache and replaces the JVM-wide
 * default ProxySelector.
 */
package com.mf.java.ui.diag.helpers;

import com.mf.java.ui.diag.AtcLauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigHelper {

    /**
     * Stays null until the first getProp call, and that null check is what triggers the one-time
     * loading of both this and defaultValues.
     */
    private static Properties initProps = null;
    private static HashMap<String,String> defaultValues = null;
    private static Logger logger = Logger.getLogger(ConfigHelper.class.getName());

    private static void loadInitProps(){

        initProps = new Properties();
        FileInputStream propsFileInputStream = null;

        try
        {
            //load default config
            String iniPhysicalLocation = "conf/DiagLocalClient.ini";
            String iniResourceLocation = "/" + iniPhysicalLocation;

            // Later load calls overwrite keys that are already present, so the defaults must be
            // loaded first for the external file to override them. Any failure here, including a
            // missing resource, is caught below and leaves only whatever was loaded before the
            // failure.
            try (InputStream defaults = AtcLauncher.class.getResourceAsStream(iniResourceLocation)) {
                initProps.load(defaults);
            }

            //load external config, if present, on top of the defaults
            File extInitFile = new File(iniPhysicalLocation);
            // The file path is relative, so it is resolved against the process working directory,
            // not the jar location.
            if(extInitFile.exists()) {
                propsFileInputStream = new FileInputStream(iniPhysicalLocation);
                initProps.load(propsFileInputStream);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {
                if(propsFileInputStream != null) propsFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getProp(String propName){
        if(initProps == null){
            loadInitProps();
            initDefaultValues();
        }

        // Precedence per key is external ini, then bundled ini, then this table. For example, with
        // neither file defining "port", the result is "80". A key found in none of them returns
        // null.
        return initProps.getProperty(propName, defaultValues.get(propName));
    }

    /**
     * Every value is a string, and callers parse the numeric and boolean entries themselves, e.g.
     * Integer.parseInt on "3" attempts.
     */
    private static void initDefaultValues(){
        defaultValues = new HashMap();

        defaultValues.put("localJarCacheFolder","remote");
        defaultValues.put("protocol","http");
        defaultValues.put("host","apm-gateway.company.com");
        defaultValues.put("port","80");
        defaultValues.put("contextRoot","topaz");
        defaultValues.put("jarsToLoad","");
        defaultValues.put("localJarsOnly", "false");
        defaultValues.put("reuseDownloadedJars", "true");
        defaultValues.put("maxRecoverAttempts", "3");
        defaultValues.put("timeBetweenRecoverAttemptsMs", "2000");
        defaultValues.put("runPreLoadCheck", "true");
    }

    public static void setSystemProxies(String url) {
        // With this flag set, the default ProxySelector consults the operating system's proxy
        // configuration for the select call below.
        System.clearProperty("java.net.useSystemProxies");
        System.setProperty("java.net.useSystemProxies", "true");
        List<Proxy> proxyList = null;
        try {
            // If the URL cannot be parsed, proxyList stays null and the existing default selector
            // is left in place.
            proxyList = ProxySelector.getDefault().select(new URI(url));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (proxyList != null) {
            for (final Proxy proxy : proxyList) {
                InetSocketAddress addr = (InetSocketAddress) proxy.address();
                // A direct (no-proxy) entry has a null address, so only the first entry with a
                // real address is used. If there is none, nothing changes.
                if (addr != null) {
                    String host = addr.getHostName();
                    String port = Integer.toString(addr.getPort());
                    logger.info("Using proxy: " + host + ":" + port);
                    // The replacement selector returns this single proxy for every URI and ignores
                    // connection failures, so every later lookup in the JVM uses the proxy that
                    // was chosen for this one URL.
                    final ProxySelector newProxySelector = new ProxySelector() {
                        public List<Proxy> select(URI uri) {
                            List<Proxy> proxyList = new ArrayList<>();
                            proxyList.add(proxy);
                            return proxyList;
                        }
                        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                            return;
                        }
                    };
                    ProxySelector.setDefault(newProxySelector);
                    return;
                }
            }
        }
    }
}
