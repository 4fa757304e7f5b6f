/*
 * Static helpers for a connection cast and for a type check that is given a class name.
 */
package com.mf.java.ui.diag.helpers;

import java.net.HttpURLConnection;
import java.net.URLConnection;

public class ClassLoaderHelper
{
    public static HttpURLConnection getHttpUrlConnection(final URLConnection urlConnection)
    {
        return (HttpURLConnection)urlConnection;
    }

    /**
     * Class.forName resolves through this class's own loader, so a name that loader cannot see
     * prints a trace and yields false rather than throwing.
     */
    public static boolean isInstanceOf(Object clientObject, String className)
    {
        boolean res = false;
        try
        {
            Class clazz = Class.forName(className);
            if (clazz.isInstance(clientObject))
            {
                res = true;
            }
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return res;
    }

}
