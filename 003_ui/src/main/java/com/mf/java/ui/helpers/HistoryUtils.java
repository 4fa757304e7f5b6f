/*
 * Keeps the list of visited hosts in conf/Client.hosts, one per line, mirrored in a static
 * insertion-ordered set. fetchVisitedHosts merges the file into that set, and storeVisitedHost
 * adds one host and rewrites the whole file. Hosts are handed out as plain Objects whose toString
 * is the host text and whose equality compares that text.
 */
package com.mf.java.ui.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

public class HistoryUtils {

    protected static final String VISITED_HOSTS_FILE = "conf/Client.hosts";
    /**
     * The set is shared by every caller and only grows; a fetch adds what the file holds but never
     * removes entries already present.
     */
    protected static final Set<String> VISITED_HOSTS = new LinkedHashSet<>();

    public static Object[] fetchVisitedHosts() throws IOException {
        String visitedHostsStr = "";

        File visitedHostsFile = new File(VISITED_HOSTS_FILE);
        Scanner scanner = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(visitedHostsFile);
            scanner = new Scanner(fis, StandardCharsets.UTF_8.toString());
            // The "\A" delimiter matches only at input start, so next() returns the whole file as
            // one token.
            scanner.useDelimiter("\\A");
            visitedHostsStr = scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            visitedHostsStr = "";
        } finally {
            if (scanner != null) scanner.close();
            if (fis != null) fis.close();
        }

        for (String host : visitedHostsStr.split("\n")) {
            if (!host.isEmpty()) {
                VISITED_HOSTS.add(host);
            }
        }

        return convertToObject(VISITED_HOSTS);
    }

    public static Object storeVisitedHost(String url) throws IOException {

        Object addedHost = null;

        File hostsFile = new File(VISITED_HOSTS_FILE);
        FileWriter fw = null;
        try {

            // A URL already in the set returns null and leaves the file untouched.
            if (VISITED_HOSTS.add(url)) {
                addedHost = convertToObject(url);

                // Opened with append false, so the file is rewritten from the full set each time,
                // skipping blank entries.
                fw = new FileWriter(hostsFile, false);
                for (String host : VISITED_HOSTS) {
                    if (host != null && host.trim().length() > 0)
                        fw.write(host + "\n");
                }
            }
        } finally {
            if (fw != null) fw.close();
        }

        return addedHost;
    }

    /**
     * An empty or null set yields a zero-length String array.
     */
    public static Object[] convertToObject(Set<String> hosts) {
        if (hosts != null && hosts.size() > 0) {
            List<Object> objects = new ArrayList<>();
            for (String host : hosts) {
                objects.add(convertToObject(host));
            }
            return objects.toArray(new Object[0]);
        } else
            return new String[0];
    }

    /**
     * The wrapper equals any non-null object with the same toString text, so a wrapper for "h"
     * equals the String "h" when compared from the wrapper's side.
     */
    public static Object convertToObject(final String host) {
        return new Object() {
            @Override
            public int hashCode() {
                return toString().hashCode();
            }

            @Override
            public boolean equals(Object obj) {
                return obj != null && toString().equals(obj.toString());
            }

            @Override
            public String toString() {
                return host;
            }
        };
    }
}
