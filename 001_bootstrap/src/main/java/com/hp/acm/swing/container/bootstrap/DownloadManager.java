/*
 * Fetches jars from the server into a local cache directory using a fixed pool of five threads.
 * beginDownload registers one RemoteResource per URL in the shared activeDownloaders map and
 * queues it. Each resource either reuses its cached file, or downloads to a uniquely named
 * temporary file, unpacks Pack200 content when the URL names it, and moves the result into place
 * under a lock file. The progress, completion and error queries all read that map.
 * getJarsVerifications reports hashes of the cached signed jars to a servlet, and getAllLocalUrls
 * needs every download to be complete.
 */
package com.hp.acm.swing.container.bootstrap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;

/**
 * This class manages downloads of JARs from the server to local cache.
 */
class DownloadManager {
    /**
     * Sent as the Authorization header on both jar downloads and the verification request; when
     * null, no header is sent.
     */
    private String credentials = null;
    /**
     * 72 hours in milliseconds: 72 * 3600 * 1000 = 259,200,000, which fits in an int before it is
     * widened to long.
     */
    private static final long CACHE_EXPIRATION = 72 * 3600 * 1000;

    // URL -> RemoteResource
    HashMap<URL, RemoteResource> activeDownloaders = new HashMap<URL, RemoteResource>();
    /**
     * A URL containing this suffix is unpacked as Pack200 before caching, and the suffix is
     * rewritten to JAR_EXT in the cache file name.
     */
    private static final String PACK200_EXT = "jar.pack.gz";
    private static final String JAR_EXT = "jar";
    /**
     * The cache directory sits inside the JVM temp directory, so any VM on the machine that uses
     * this path shares the same cached files; overwriteFileWithStream's .write lock file guards
     * against that sharing.
     */
    static final String TMP_DIR_PATH = System.getProperty("java.io.tmpdir")
        + File.separator + " com.hp.acm.swing.container.cache";
    final File tmpDir = new File(TMP_DIR_PATH);
    private final ExecutorService pool;
    private static final int N_THREADS = 5;
    /**
     * When set to anything other than -1 through setDownloadSize, getExpectedTotal returns this
     * value instead of summing per-jar sizes.
     */
    private int downloadSize = -1;

    private boolean debugEnabled = false;

    /**
     * Creates the cache directory if it is absent and starts the thread pool; downloads only begin
     * when beginDownload queues them.
     */
    public DownloadManager(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;

        if (!tmpDir.exists()) {
            tmpDir.mkdirs(); // create local cache directory
        }
        pool = Executors.newFixedThreadPool(N_THREADS);
    }

    /**
     * Deletes every entry in the cache directory whose last-modified time is older than
     * CACHE_EXPIRATION. RemoteResource touches a cached file when it reuses it, so only files
     * unused for 72 hours are removed. Temporary and .write files are judged the same way.
     */
    public void deleteOldVersions() {
        long deleteIfNotUsedSince = System.currentTimeMillis()
            - CACHE_EXPIRATION;
        File[] files = tmpDir.listFiles();
        File f;
        for (int i = 0, n = files.length; i < n; i++) {
            f = files[i];
            if (f.lastModified() < deleteIfNotUsedSince) {
                System.out.println("Cleaning up old cached jar: "
                    + f.toString());
                f.delete();
            }
        }
    }

    /**
     * Start downloading an Applet resource. A previous download registered for
     * the same link is replaced.
     * 
     * @param link
     */
    public synchronized void beginDownload(URL link, String version,
        String jarSize) {
        // The constructor already decides whether the cached file can be reused, so the task for a
        // cached jar returns at once in run.
        RemoteResource rr = new RemoteResource(link, version, jarSize);
        // Registering the same URL again replaces the earlier entry, so only the newest resource
        // is counted by the progress and completion queries.
        activeDownloaders.put(link, rr);
        pool.execute(rr);
    }

    /**
     * Get the jar verification from the server for the given set of jars. Jars
     * whose hash is empty are not sent.
     * 
     * @param contextPathBase
     * @param servletURL
     * @return true if the server answered OK
     */
    public synchronized boolean getJarsVerifications(URL contextPathBase, String servletURL) 
    {        
        // Stays false on any failure below, including a malformed URL, because each exception is
        // printed rather than thrown.
        boolean result = false;
        URL url = null;
        try {
            url = new URL(contextPathBase, servletURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            URLConnection urlConnection = url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            if (credentials != null) {
                urlConnection.setRequestProperty("Authorization", credentials);
            }

            // Encoding the string with = and , separator
            OutputStream output = urlConnection.getOutputStream();

            URL serverURL = null;
            StringBuilder sb = new StringBuilder(500);
            // The body has the form jar=name=hash,name=hash, where name is the URL's path and
            // query; for two jars it might read jar=/lib/a.jar=3f2c,/lib/b.jar=91ab.
            sb.append("jar=");
            for (java.util.Iterator<URL> it = activeDownloaders
                .keySet().iterator(); it.hasNext();) {
                serverURL = it.next();
                RemoteResource rr = activeDownloaders.get(serverURL);
                // calc checksum!
                try {
                    String name = serverURL.getFile();
                    // getLocalResource throws IllegalStateException for a download that is not yet
                    // complete, and the catch below then skips that jar, so this request should
                    // follow completion of all downloads.
                    String checksum = getFileCheckSum(rr.getLocalResource());
                    if (!checksum.equals("")) { // avoid empty hashes (skip
                                                // jars)
                        sb.append(String.format("%s=%s,", name, checksum));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // When no hash was added the body is just jar=, which ends in '=', so nothing is
            // removed.
            if (sb.charAt(sb.length() - 1) == ',') {
                // remove redundant ,
                sb.deleteCharAt(sb.length() - 1);
            }

            output.write(sb.toString().getBytes("UTF-8"));
            output.flush();
            output.close();

            InputStream response = urlConnection.getInputStream();

            BufferedReader inFromServlet = new BufferedReader(
                new InputStreamReader(response));

            String str;
            StringBuilder sbResponse = new StringBuilder(100);
            // Blank lines are skipped and the others are joined after trimming, so an OK answer
            // surrounded by empty lines still matches.
            while (null != ((str = inFromServlet.readLine()))) {
                if (str.isEmpty())
                    continue;
                sbResponse.append(str.trim());
            }

            inFromServlet.close();
            // Only a body equal to OK after trimming counts as success.
            result = (sbResponse.toString().trim().equals("OK"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;       
    }

    /**
     * Calc check sum for jar file. Read jar hashes then perform SHA2 hash on
     * the list of the hashes
     * 
     * @param file
     * @return
     */
    public synchronized String getFileCheckSum(File file) {
        // Collects one entry for the two signature files plus one for each manifest section. The
        // result is the SHA-256 of their sorted concatenation, or an empty string when the jar
        // cannot be read, is unsigned, or has a section without a SHA1-Digest.
        List<String> jarsHash = new ArrayList<String>(50);
        try {
            JarFile jar = new JarFile(file);
            ZipEntry rsa = jar.getEntry("META-INF/HPCSS-HS.RSA");
            ZipEntry sf = jar.getEntry("META-INF/HPCSS-HS.SF");

            // Both signature files must be present. Throwing here lands in the catch below, which
            // returns an empty string so the jar is left out of the verification request.
            if ((null == rsa) || (null == sf)) {
                jar.close();
                throw new IOException("The jar must be signed-" + file);
            }

            // The two CRC-32 values are joined as decimal text (for example, 123 and 456 give
            // 123456) and are sorted like any digest string.
            jarsHash.add(String.valueOf(rsa.getCrc())
                + String.valueOf(sf.getCrc()));
            Manifest manifest = jar.getManifest();
            for (Attributes classPackage : manifest.getEntries().values()) {
                jarsHash.add(classPackage.getValue("SHA1-Digest"));
            }
            jar.close();
        } catch (IOException e1) {
            // something went wrong... don't send this to the server
            return "";
        }

        try {
            Collections.sort(jarsHash); // this ensure when calculating the sha2
                                        // hash there always be the same order
        } catch (Exception e) { // exception might occur for missing digests
            return "";
        }
        StringBuffer hashOfHashes = new StringBuffer(100);
        for (String sha1 : jarsHash) {
            hashOfHashes.append(sha1);
        }

        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(hashOfHashes.toString().getBytes("UTF-8"));
            byte[] mdbytes = md.digest();
            // Formatting the positive BigInteger with %x gives lowercase hex without leading
            // zeros, so a digest that starts with a zero byte yields fewer than 64 characters.
            result = String.format("%x", new BigInteger(1, mdbytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty result also comes back when SHA-256 or UTF-8 is unavailable, because the
        // exception is only printed.
        return result;
    }

    /**
     * @param link
     *            previously passed to beginDownload
     * @return the resource
     * @throws IllegalStateException
     *             if the resource isn't complete or failed
     */
    public synchronized File getLocalFileForURL(URL link) {
        // Precondition: link was passed to beginDownload, and its download is complete and without
        // error; otherwise the IllegalStateException carries the reason.
        RemoteResource rr = activeDownloaders.get(link);
        if (!rr.complete) {
            throw new IllegalStateException("Not complete");
        }
        if (rr.error != null) {
            throw new IllegalStateException(rr.error);
        }
        return rr.localLocation;
    }

    public void setDownloadSize(int downloadSize) {
        this.downloadSize = downloadSize;
    }

    /**
     * Get total number of bytes "expected" to be downloaded (if any of the
     * downloaders doesn't know what to expect, returns -1).
     * 
     * @return the expected download size in bytes
     */
    public synchronized int getExpectedTotal() {
        // Example: three jars of 100, 200 and 300 bytes give 600. If one of them failed, its
        // expected size is -1 and the whole total becomes -1.
        if (downloadSize != -1)
            return downloadSize;
        int total = 0;
        int size = -1;
        for (RemoteResource rr : activeDownloaders.values()) {
            size = rr.getExpectedSize();
            if (size < 0) {
                return -1;
            }
            total += size;
        }
        return total;
    }

    /**
     * Return number of downloaders which have an expected size
     * 
     * @return
     */
    public synchronized int getNumDownloadersThatHaveExpectedSizes() {
        int total = 0;
        for (RemoteResource rr : activeDownloaders.values()) {
            // In effect this counts resources without a recorded error, since getExpectedSize
            // reports -1 only after an error.
            if (rr.getExpectedSize() >= 0) {
                total++;
            }
        }
        return total;
    }

    /**
     * Return number of downloaders
     * 
     * @return
     */
    public synchronized int getNumDownloaders() {
        return activeDownloaders.size();
    }

    /**
     * Get the amount of bytes downloaded so far.
     * 
     * @return number of bytes downloaded so far
     */
    public synchronized int getDownloadProgress() {
        // Each jar contributes 0 until it finishes and then its full server-reported size, so
        // progress advances one whole jar at a time; failed jars add nothing.
        int total = 0;
        for (RemoteResource rr : activeDownloaders.values()) {
            total += rr.getReceivedSize();
        }

        return total;
    }

    /**
     * Returns true if all downloads have finished.
     * 
     * @return true if all downloads have finished
     */
    public synchronized boolean isComplete() {
        // A failed download is also marked complete, so true here means every task has stopped,
        // not that all succeeded; getFirstError tells the two apart. An empty map also gives true.
        for (RemoteResource rr : activeDownloaders.values()) {
            if (!rr.complete)
                return false;
        }
        return true;
    }

    /**
     * Interrupts all downloads.
     */
    public synchronized void interrupt() {
        // Stops the pool exactly as shutdown does; running downloads are interrupted only if they
        // have not ended within the first second.
        shutdownAndAwaitTermination();
    }

    public synchronized void shutdown() {
        shutdownAndAwaitTermination();
    }

    /**
     * Waits up to one second for queued and running downloads, then interrupts them and waits one
     * more second, so a call blocks for about two seconds at most. The pool then rejects any
     * further beginDownload.
     */
    private void shutdownAndAwaitTermination() {
        pool.shutdown();
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(1, TimeUnit.SECONDS))
                    System.err.println("Pool did not terminate");
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    public void debug(String msg) {
        if (debugEnabled)
            System.out.println("[Applet Bootstrap DEBUG] " + msg);
    }

    /**
     * Every registered resource must be complete, because getLocalResource otherwise throws
     * IllegalStateException and only URL conversion failures are caught here.
     */
    public List<URL> getAllLocalUrls() {
        ArrayList<URL> al = new ArrayList<URL>();
        for (RemoteResource rr : activeDownloaders.values()) {
            try {
                al.add(rr.getLocalResource().toURL());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return al;
    }

    /**
     * Returns the error of one failed resource, picked by HashMap iteration order, or null when
     * none failed.
     */
    public String getFirstError() {
        for (RemoteResource rr : activeDownloaders.values()) {
            if (rr.error != null)
                return rr.error;
        }
        return null;
    }

    /**
     * Pass credentials from handshake task results to connect with the server.
     * 
     * @param credentials
     *            credentials
     */
    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    /**
     * Handle downloading of resources
     */
    private class RemoteResource implements Runnable {
        /**
         * Only socket timeouts are retried, so a jar gets at most three connection attempts.
         */
        private static final int MAX_RETRY_ATTEMPTS = 3;
        final URL link;
        final File localLocation;

        /**
         * Written by the pool thread and read by callers on other threads; volatile makes the
         * final true visible to them.
         */
        private volatile boolean complete = false;
        private File tmpFile;
        private Thread thread;
        private String error = null;
        /**
         * Parsed from the jarSize string given to beginDownload and used as both the expected and
         * the received size; the downloaded byte count is never measured.
         */
        private Long serverJarSize = null;

        public RemoteResource(URL link, String version, String jarSize) {
            this.link = link;
            // determine unique file name based on the link (unique enough...)
            String uniqueKey = removePackedExtension(getUniqueKeyForLink(link,
                version));
            // Example: link /app/lib/ui.jar.pack.gz with version 2.1 becomes
            // _app_lib_ui.jar.pack.gz-2.1, and then _app_lib_ui.jar-2.1 inside the cache
            // directory.
            localLocation = new File(tmpDir, uniqueKey);

            // make the development jars a special case to get use always the
            // latest (from the server)
            if (version != null
                && version.startsWith("dev.")
                && (uniqueKey.indexOf("all_common.jar") != -1
                    || uniqueKey.indexOf("common-client-server.jar") != -1
                    || uniqueKey.indexOf("loading.jar") != -1
                    || uniqueKey.indexOf("appcritic.jar") != -1
                    || uniqueKey.indexOf("diagnostics_gui.jar") != -1 || uniqueKey
                    .indexOf("diagnostics_resources.jar") != -1)) {
                // delete local cached file (if it exists)
                if (localLocation.exists())
                    localLocation.delete(); // delete and then download
            }

            // Long.valueOf throws NumberFormatException for a null or non-numeric jarSize, so
            // beginDownload needs a decimal byte count.
            serverJarSize = Long.valueOf(jarSize);
            // A readable cached file counts as finished at once: no temporary file or thread is
            // created, and run returns immediately.
            if (localLocation.exists() && localLocation.canRead()) {
                // For cache expiry: restart counter
                localLocation.setLastModified(System.currentTimeMillis());
                thread = null;
                tmpFile = null;
                complete = true;
            } else {
                // A random suffix keeps concurrent downloads of the same jar, in this VM or
                // another sharing the cache, from writing into one temporary file.
                UUID uid = UUID.randomUUID();
                tmpFile = new File(localLocation.getAbsolutePath() + "."
                    + uid.toString());
                thread = new Thread(this, "Downloading '" + link + "'");
            }
        }

        private String removePackedExtension(String uniqueKeyForLink) {
            if (uniqueKeyForLink != null
                && uniqueKeyForLink.indexOf(PACK200_EXT) != -1) {
                // String.replace rewrites every occurrence of the packed suffix, not only the last
                // one.
                return uniqueKeyForLink.replace(PACK200_EXT, JAR_EXT);
            }
            return uniqueKeyForLink;
        }

        /**
         * Throws IllegalStateException until run has finished or the cached file was reused. After
         * a failed download it still returns the path, which may not exist.
         */
        public File getLocalResource() {
            if (!complete)
                throw new IllegalStateException();
            return localLocation;
        }

        public void start() {
            if (thread != null)
                thread.start();
        }

        public void interrupt() {
            if (thread != null)
                thread.interrupt();
        }

        private String getUniqueKeyForLink(URL link, String version) {
            // build file name based on path/query/version, with separators
            // replaced by '_'

            String urlStr = link.getFile();
            StringBuffer sb = new StringBuffer(urlStr.length() + 30);
            // Delimiters are returned as tokens so that each ':', '/', '\\', '?' or '&' can be
            // replaced by '_'. For example, /lib/a.jar?v=1 becomes _lib_a.jar_v=1.
            StringTokenizer st = new StringTokenizer(urlStr, ":/\\?&", true);
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // A one-character token may also be an ordinary character, such as x in /x/, which
                // the default branch keeps unchanged.
                if (token.length() == 1) {
                    switch (token.charAt(0)) {
                    case ':':
                    case '/':
                    case '\\':
                    case '?':
                    case '&':
                        sb.append('_');
                        break;
                    default:
                        sb.append(token);
                        break;
                    }
                    continue;
                }
                sb.append(token);
                continue;
            }
            // The version is appended after '-', so the same path with a new version gets a new
            // cache file, and the old file is left to expire.
            if (version != null) {
                sb.append('-');
                sb.append(version);
            }

            return sb.toString();
        }

        public void run() {
            if (debugEnabled) {
                StringBuilder sb = new StringBuilder(
                    "Starting jar download: ").append(link.getFile()).append(
                    " (").append("size: ").append(serverJarSize).append(
                    "bytes)");
                debug(sb.toString());
            }
            // Set by the constructor when the cached file was reused.
            if (complete) {
                debug("Jar found in cache: " + link.getFile());
                return;
            }
            try {
                int attempts = 0;
                try {
                    boolean success = false;
                    // Each attempt opens a fresh connection. Only SocketTimeoutException is caught
                    // inside the loop; any other exception leaves it at once and is recorded
                    // below.
                    while (attempts < MAX_RETRY_ATTEMPTS && !success) {
                        try {
                            attempts++;
                            URLConnection urlConnection = link
                                .openConnection();
                            urlConnection.setUseCaches(false);
                            if (credentials != null) {
                                urlConnection.setRequestProperty(
                                    "Authorization", credentials);
                            }
                            InputStream is = urlConnection.getInputStream();
                            // indexOf > 0 treats the URL as Pack200 only when the suffix appears
                            // after the first character of the path.
                            boolean doUnpack = link.getFile().indexOf(
                                PACK200_EXT) > 0;
                            overwriteFileWithStream(localLocation, tmpFile, is,
                                doUnpack);

                            is.close();
                            success = true;
                            debug("Finished jar download: " + link.getFile());
                        } catch (SocketTimeoutException ste) {
                            // timed out: try again
                        }
                    }
                    // Reached only after three timed-out attempts.
                    if (!success) {
                        error = "Timed out while downloading '" + link.toString() + "'";
                    }
                } catch (IOException e) {
                    error = "IO exception while downloading '" + link.toString()
                        + "': " + e.getMessage();
                    e.printStackTrace();
                } catch (Exception e) {
                    error = "Exception while downloading '" + link.toString()
                        + "': " + e.toString();
                    e.printStackTrace();
                } catch (ThreadDeath td) {
                    // ThreadDeath is rethrown without recording an error, so the resource ends up
                    // complete with error still null.
                    throw td;
                } catch (Error e) {
                    error = "Error while downloading '" + link.toString()
                        + "': " + e.toString();
                    e.printStackTrace();
                    // Other Errors are recorded for getFirstError before being rethrown to the
                    // pool thread.
                    throw e;
                }
            } finally {
                // Set on every path, so isComplete and the size queries treat failures as
                // finished; callers must check error to tell them apart.
                complete = true;
            }

        }

        public int getExpectedSize() {
            if (error != null)
                return -1;
            return serverJarSize.intValue();
        }

        public int getReceivedSize() {
            if (error != null)
                return 0;
            if (!complete)
                return 0;
            return serverJarSize.intValue();

        }
    }

    /**
     * Writes the stream to tmpFile first and only then replaces localLocation, so the jar appears
     * under its final name only after it has been fully written.
     */
    private void overwriteFileWithStream(File localLocation, File tmpFile,
        InputStream is, boolean doUnpack) throws IOException {
        // First write the is to tmpLocation
        if (doUnpack) {
            OutputStream fos = new BufferedOutputStream(new FileOutputStream(
                tmpFile));
            // Pack200 unpacking rebuilds the jar by writing its entries into a JarOutputStream
            // over the temporary file.
            JarOutputStream jostream = new JarOutputStream(fos);

            Pack200.Unpacker unpacker = Pack200.newUnpacker();
            // The unpacker logs to System.out and closes it when it ends: it gets an output of its
            // own that passes its lines on and is not closed.
            PrintStream out = System.out;
            System.setOut(new PrintStream(out, true) {
                public void close() {
                    flush();
                }
            });
            try {
                // The download is gzip-compressed Pack200 data, so it is decompressed before
                // unpacking.
                unpacker.unpack(new GZIPInputStream(is), jostream);
            } finally {
                // The original System.out is restored even if unpacking fails.
                System.setOut(out);
            }
            jostream.close();
        } else {
            OutputStream fos = new BufferedOutputStream(new FileOutputStream(
                tmpFile));
            byte[] b = new byte[4096];
            for (int read; (read = is.read(b)) != -1;) {
                fos.write(b, 0, read);
            }
            fos.flush();
            fos.close();
        }

        if (localLocation.exists())
            localLocation.delete();
        // Move atomically the file to localLocation:
        // Prevent another VM to rename the file while this one
        // tried to rename (move) the file
        File semaphoreFile = new File(localLocation.getAbsolutePath() + ".write");
        // createNewFile is atomic, so when two processes finish the same jar only the one that
        // creates the .write file renames. The other throws below, and that jar's download is
        // recorded as failed.
        if (semaphoreFile.createNewFile()) {
            if (!tmpFile.renameTo(localLocation)) {
                // A failed rename is accepted when a readable file of the same length already sits
                // at localLocation, taken to be written by another process; the temporary copy is
                // then discarded.
                if (localLocation.exists() && localLocation.canRead()
                    && tmpFile.length() == localLocation.length()) {
                    semaphoreFile.delete();
                    tmpFile.delete();
                    return;
                }
                throw new IOException("Unable to rename file " + tmpFile
                    + " into " + localLocation);
            }
            semaphoreFile.delete();
        } else {
            throw new IOException("Unable to move " + tmpFile + " into "
                + localLocation + ": " + semaphoreFile + " exists");
        }
    }

}
