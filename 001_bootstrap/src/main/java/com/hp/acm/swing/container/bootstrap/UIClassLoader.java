package com.hp.acm.swing.container.bootstrap;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.List;

/**
 * This class extend {@link java.net.URLClassLoader} in order to be loaded once
 * and shared by other Applets.
 */
class UIClassLoader extends URLClassLoader {

    /**
     * Set of permissions.
     */
    private static final PermissionCollection pc;
    static {
        // Every class this loader defines gets AllPermission.
        pc = new Permissions();
        pc.add(new AllPermission());
    }
    /**
     * Storage for the UiClassLoader instance.
     */
    private static WeakReference<ClassLoader> uiClassLoaderRef;
    
    /**
     * Create the UIClassLoader to be shared by other Applets.
     * An existing instance is reused while it is still referenced.
     * @param classLoader current class loader requesting UiClassLoader
     * @param dm the download manager
     * @return the ClassLoader with UI jars
     */
    public static synchronized ClassLoader createUIClassLoader(final ClassLoader classLoader,
            final DownloadManager dm) {
        ClassLoader uiClassLoader = null;
        // Held weakly, so once no applet references the loader it can be collected. The next call
        // then builds a new one from the current download URLs. While one is alive, later
        // arguments are ignored.
        if (null != uiClassLoaderRef) {
            uiClassLoader = uiClassLoaderRef.get();
        }
        if (null == uiClassLoader) {
            // Needs all downloads complete, since getAllLocalUrls throws for an unfinished jar.
            final List<URL> urlList = dm.getAllLocalUrls();
            uiClassLoader = new UIClassLoader(urlList.toArray(new URL[urlList.size()]), classLoader);
            uiClassLoaderRef = new WeakReference<ClassLoader>(uiClassLoader);
        }
        return uiClassLoader;
    }

    /**
     * Sets the parent to the parent of the source ClassLoader.
     * 
     * @param urls
     *            jar URLs
     * @param sourceLoader
     *            source from which to copy the parent.
     */
    private UIClassLoader(URL[] urls, ClassLoader sourceLoader) {
        // The parent is the requester's parent, not the requester, so classes on the requester's
        // own path are not visible through this loader.
        super(urls, sourceLoader.getParent());
    }

    /**
     * @see URLClassLoader#getPermissions(CodeSource)
     */
    @Override
    protected PermissionCollection getPermissions(CodeSource codesource) {
        return pc;
    }

}
