/*
 * Converts JavaScript arrays reached through JSObject into Java collections, and finds an element
 * by the value of one of its string members. The array length is read from its "length" member as
 * an Integer.
 */
package com.mf.java.ui.helpers;

import java.util.ArrayList;
import java.util.List;

import netscape.javascript.JSObject;

public class JSObjectUtils {

    /**
     * An empty JavaScript array gives an empty list.
     */
    public static List<?> convertJsArrayToJavaArrayList(JSObject objectArray) {
        int length = (Integer) objectArray.getMember("length");
        List<Object> objectList = new ArrayList<Object>(length);
        for (int index = 0; index < length; ++index) {
            objectList.add(objectArray.getSlot(index));
        }
        return objectList;
    }

    /**
     * Unlike the list conversion above, an empty array returns null here, not an empty array.
     */
    public static Object[] convertJsArrayToJavaObjects(JSObject objectArray) {
        int length = (Integer) objectArray.getMember("length");
        if (length == 0) {
            return null;
        }
        Object[] objects = new Object[length];
        for (int index = 0; index < length; ++index) {
            objects[index] = objectArray.getSlot(index);
        }
        return objects;
    }

    /**
     * Returns the first element whose member value equals the given value ignoring case, or null
     * when none matches; every element has to be a JSObject with a String member under the key.
     */
    public static JSObject getJSObjectByProperty(JSObject objectArray, String key, String value) {
        int length = (Integer) objectArray.getMember("length");
        JSObject jsObject;
        for (int index = 0; index < length; ++index) {
            jsObject = (JSObject) objectArray.getSlot(index);
            if (((String) jsObject.getMember(key)).equalsIgnoreCase(value))
                return jsObject;
        }
        return null;
    }

}
