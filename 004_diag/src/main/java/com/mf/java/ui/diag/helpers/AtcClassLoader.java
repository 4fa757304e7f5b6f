package com.mf.java.ui.diag.helpers;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the downloaded client jars. A class is looked for in this loader's own URLs before its
 * parent, so that a class found in both (such as one from the launcher jar) is defined here and
 * sees the downloaded jars.
 */
public class AtcClassLoader extends URLClassLoader {

    public AtcClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * Lets jars be added after construction through the protected addURL.
     */
    public void addUrl(URL url) {
        addURL(url);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The lock ClassLoader itself uses per name, so two threads never define the same class
        // twice.
        synchronized (getClassLoadingLock(name)) {
            Class<?> clazz = findLoadedClass(name);
            if (clazz == null) {
                try {
                    // Own URLs first, the parent only when they lack the class.
                    clazz = findClass(name);
                } catch (ClassNotFoundException e) {
                    // Parent asked without resolving; resolving happens once below.
                    clazz = super.loadClass(name, false);
                }
            }
            if (resolve) {
                resolveClass(clazz);
            }
            return clazz;
        }
    }
}
