package com.melsaro.util.proxy;

import java.io.Serializable;

/**
 * What a remoteProxy endpoint writes back for one InvocationInfo: the value the call returned, or
 * the throwable it threw.
 */
public class InvocationResult implements Serializable {
    /**
     * Both fields are serialized, so the result and the throwable must be serializable for writing
     * to succeed.
     */
    private Object result;
    private Throwable throwable;
    /**
     * Fixed id: changing it stops either side reading results written by the other.
     */
    private static final long serialVersionUID = 432424L;

    public InvocationResult(Object result, Throwable throwable) {
	this.result = result;
	this.throwable = throwable;
    }

    public Object getResult() {
	return result;
    }

    public Throwable getThrowable() {
	return throwable;
    }
}
