package com.melsaro.util.proxy;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.httpclient.HttpClient;

/**
 * Creates the proper, version-specific invocation handler for sending server
 * calls.
 */
public final class InvocationHandlerFactory {
    /**
     * A null value means the version has not been checked yet. Unsynchronized first calls may each
     * compute it, with the same result.
     */
    private static Boolean isHttpClientVer3OrUp = null;

    private InvocationHandlerFactory() {
    }

    public static InvocationHandler create(ConnectionProperties cp) {
        if (isHttpClientVersion3OrUp()) {
    	return new HttpClientBasedInvocationHandler(cp);
        } else {
    	return new UrlConnectionBasedInvocationHandler(cp);
        }

    }

    /**
     * "3.1" gives "3", so true. "10.0" gives "10", so true. "N/A" has no period, so the period
     * index is forced to 1, "N" fails to parse, and the result is false. An empty string makes
     * substring throw, which also gives false.
     */
    public static boolean isHttpClientVersion3OrUp() {
        if (isHttpClientVer3OrUp == null) {
            try {
        	String versionFull = getJarImplementationVersion(HttpClient.class);
        	int period = versionFull.indexOf(".");
        	if (period < 1) {
        	    period = 1;
        	}
        	String version = versionFull.substring(0,period);
        	isHttpClientVer3OrUp = Integer.valueOf(version.trim()).intValue() >= 3;
            } catch (Throwable e) {
        	// Simulate version 2
        	isHttpClientVer3OrUp = false;
            }
        }
        return isHttpClientVer3OrUp;
    }

    /**
     * Gets the Jar implementation version. For example, if the jar file
     * loaded.jar has the following in its META-INF/MANIFEST.MF:
     * 
     * <pre>
     * ...
     * Implementation-Version: 2.0 build 5431
     * ...
     * </pre>
     * 
     * ... and the code was run as:
     * 
     * <blockquote>
     * 
     * <pre>
     * java -classpath loaded.jar LoadedClass
     * </pre>
     * 
     * </blockquote>
     * 
     * ... using
     * <code>System.out.println(getJarImplementationVersion(LoadedClass.class))</code>
     * would print "2.0 build 5431".
     * 
     * 
     * @return the implementation version ("2.0 build 5431" in the example
     *         above), or "N/A" if cannot be read.
     */
    public static String getJarImplementationVersion(Class clazz) {
	try {
	    String className = clazz.getSimpleName();
	    String classFileName = className + ".class";
	    // For a class inside a jar this is "jar:file:...!/org/...". Cutting after '!' and
	    // appending "/META-INF/MANIFEST.MF" addresses that jar's manifest. Outside a jar there is
	    // no '!', the path becomes empty, and the URL fails, which gives "N/A".
	    String pathToThisClass = clazz.getResource(classFileName).toString();
	    int mark = pathToThisClass.indexOf("!");
	    String pathToManifest = pathToThisClass.substring(0, mark + 1);

	    pathToManifest = pathToManifest + "/" + "META-INF/MANIFEST.MF";
	    InputStream manifestStream = new URL(pathToManifest).openStream();
	    Manifest manifest = new Manifest(manifestStream);
	    manifestStream.close();
	    Attributes attr = manifest.getMainAttributes();
	    String result = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
	    if (result == null) {
 		// This falls back to the per-package section. If that section is missing, attr is null and
 		// the resulting exception yields "N/A".
 		attr = manifest.getEntries().get("org/apache/commons/httpclient");
		result = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
	    }
	    return result;
	} catch (Throwable e) {
	    return "N/A";
	}
    }
}
