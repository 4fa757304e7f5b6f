/*
 * Declares a session contract with an identifier, creation and last-access times, an inactivity
 * limit, named attributes that can be set, read and removed, invalidation, and a new-session flag.
 */
package com.melsaro.util.session;

/**
 * The general interface for HttpSessionClient
 */
public interface HttpSessionClient {

    public long getCreationTime();

    public String getId();

    public long getLastAccessedTime();

    public void setMaxInactiveInterval(int interval);

    public int getMaxInactiveInterval();

    public Object getAttribute(String name);

    public void setAttribute(String name, Object value);

    public void removeAttribute(String name);

    public void invalidate();

    public boolean isNew();
}
