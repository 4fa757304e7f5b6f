/*
 * Carries one proxied method call in serializable form: the declaring class, the method name, the
 * parameter types and the arguments. The parameter types pick the right overload. The session ID
 * is set afterwards, through a package-private setter, by a handler in this package.
 */
package com.melsaro.util.proxy;

import java.io.Serializable;
import java.lang.reflect.Method;

public class InvocationInfo implements Serializable {
    private Class declaringClass;
    private String methodName;
    private Object[] args;
    private Class[] parameterTypes;
    private String uniqueSessionID;
    private static final long serialVersionUID = 432423L;

    public InvocationInfo(Method method, Object[] args) {
	this.declaringClass = method.getDeclaringClass();
	this.methodName = method.getName();
	this.parameterTypes = method.getParameterTypes();
	this.args = args;
    }

    public String getUniqueSessionID() {
	return uniqueSessionID;
    }

    void setUniqueSessionID(String uniqueSessionID) {
	this.uniqueSessionID = uniqueSessionID;
    }

    public String getMethodName() {
	return methodName;
    }

    public Object[] getArgs() {
	return args;
    }

    public Class[] getParameterTypes() {
	return parameterTypes;
    }

    public Class getDeclaringClass() {
	return declaringClass;
    }
}
