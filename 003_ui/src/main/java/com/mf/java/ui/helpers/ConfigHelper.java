/*
 * Serves launcher settings from a properties file: it reads the bundled conf/ApmLocalClient.ini
 * from the classpath and then the same relative path on disk, whose keys override the bundled
 * ones. The first getProp call triggers both loads and fills the default table. Later calls read
 * the cached Properties and fall back to the default for the key, or to null when there is none.
 * setProp changes only the in-memory copy. setSystemProxies separately pins the JVM-wide
 * ProxySelector to the first system proxy found for a URL.
 */
package com.mf.java.ui.helpers;

import com.mf.java.ui.AtcLauncher;
import com.mf.java.ui.apm.ApmClientConstants;
import com.mf.java.ui.utils.ResourceUtils;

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
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigHelper {
    private static final Logger LOGGER = LogManager.getLogger(ConfigHelper.class);
    /**
     * Stays null until the first getProp call, which is the trigger for loading.
     */
    private static Properties initProps = null;
    private static HashMap<String, String> defaultValues = null;

    /**
     * If any load fails, the stack trace is printed and initProps keeps whatever was loaded before
     * the failure, possibly nothing; it is still non-null, so no reload is attempted.
     */
    private static void loadInitProps() {
        initProps = new Properties();
        FileInputStream propsFileInputStream = null;
        InputStream resourceStream = null;
        try {
            String iniPhysicalLocation = "conf/ApmLocalClient.ini";
            String iniResourceLocation = "/" + iniPhysicalLocation;
            resourceStream = AtcLauncher.class.getResourceAsStream(iniResourceLocation);
            // A missing classpath resource gives a null stream, which Properties.load rejects with
            // a NullPointerException that the catch below handles.
            initProps.load(resourceStream);
            File extInitFile = new File(iniPhysicalLocation);
            if(extInitFile.exists()) {
                // The file path is relative to the working directory, and a second load replaces
                // only the keys it contains.
                propsFileInputStream = new FileInputStream(iniPhysicalLocation);
                initProps.load(propsFileInputStream);
            }
        } catch(Exception e) {
            e.printStackTrace();
            return;
        } finally{
            ResourceUtils.safeClose(resourceStream);
            ResourceUtils.safeClose(propsFileInputStream);
        }
    }
    
    /**
     * Example: when neither ini file sets "port", the lookup returns the default "80"; a key with
     * no default, such as "validContextRoots", returns null.
     */
    public static String getProp(String propName) {
        if(initProps == null) {
            loadInitProps();
            initDefaultValues();
        }
        return initProps.getProperty(propName, defaultValues.get(propName));
    }

    /**
     * This throws a NullPointerException unless getProp has run at least once, because initProps
     * is created there.
     */
    public static void setProp(String propName,  String value) {
        initProps.setProperty(propName, value);
    }

    private static void initDefaultValues() {
        defaultValues = new HashMap<>();
        defaultValues.put(ApmClientConstants.PREF_LOCALE, Locale.ENGLISH.getLanguage());
        defaultValues.put(ApmClientConstants.LOCAL_DOWNLOAD_FOLDER, "remote");
        defaultValues.put(ApmClientConstants.PROTOCOL_PROP, "http");
        defaultValues.put(ApmClientConstants.HOST_PROP, "apm-gateway.example");
        defaultValues.put(ApmClientConstants.PORT_PROP, "80");
        defaultValues.put(ApmClientConstants.CONTEXT_ROOT_PROP, "topaz");
        defaultValues.put(ApmClientConstants.LOCAL_JARS_TO_LOAD, "");
        defaultValues.put(ApmClientConstants.LOCAL_JARS_ONLY, "false");
        defaultValues.put(ApmClientConstants.REUSE_JARS, "true");
    }

    /**
     * Returns without changes when the URL cannot be parsed or when no proxy has an address; a
     * DIRECT entry has a null address and is skipped.
     */
    public static void setSystemProxies(String url) {
        // The property is cleared and then set to "true" before the default selector is consulted.
        System.clearProperty("java.net.useSystemProxies");
        System.setProperty("java.net.useSystemProxies", "true");

        List<Proxy> proxyList = null;
        try {
            proxyList = ProxySelector.getDefault().select(new URI(url));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (proxyList != null) {
            for (final Proxy proxy : proxyList) {
                // Proxy.address for a non-direct proxy is an InetSocketAddress, so the cast holds
                // for the entries that get past the null check.
                InetSocketAddress addr = (InetSocketAddress) proxy.address();
                if (addr == null) continue;
                String host = addr.getHostName();
                String port = Integer.toString(addr.getPort());
                LOGGER.info("Using proxy: " + host + ":" + port);
                // The replacement selector ignores the URI and returns the chosen proxy for every
                // connection, and it does nothing on connection failures.
                ProxySelector newProxySelector = new ProxySelector() {
                    @Override
                    public List<Proxy> select(URI uri) {
                        List<Proxy> proxyList = new ArrayList<>();
                        proxyList.add(proxy);
                        return proxyList;
                    }

                    @Override
                    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {

                    }
                };
                ProxySelector.setDefault(newProxySelector);
                // Only the first proxy with an address is installed.
                break;
            }
        }
    }

}
