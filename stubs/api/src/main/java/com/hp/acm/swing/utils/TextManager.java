// Stand-in for the applet framework's localized text lookup that the server ships; see README (stubs/api).
package com.hp.acm.swing.utils;

/**
 * Gives the display text of a key; this stand-in has no bundles, so a key is its own text.
 */
public class TextManager {

    private static final TextManager instance = new TextManager();

    public static TextManager getInstance() {
        return instance;
    }

    public String getText(String key) {
        return key;
    }
}
