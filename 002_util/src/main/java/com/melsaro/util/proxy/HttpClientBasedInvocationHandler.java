/*
 * Turns each call on a dynamic proxy into an HTTP POST made through Apache Commons HttpClient, and
 * reads the reply back as a serialized InvocationResult. The constructor sets up a credentials
 * provider, preemptive basic authentication and an optional proxy host. invoke stamps the call
 * with the handler's session ID, sends any stored cookies, posts the serialized InvocationInfo,
 * and saves Set-Cookie values back into the connection properties. It then decodes a gzip or plain
 * body. All handlers pool their connections through one static manager, but each has its own
 * HttpClient.
 */
package com.melsaro.util.proxy;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class HttpClientBasedInvocationHandler extends AbstractInvocationHandler {

	protected HttpClientBasedInvocationHandler(ConnectionProperties cp) {
		super(cp);
		// Field initializers have already run once super(cp) returns, so httpClient exists here
		// and getConnectionProperties returns cp.
		setAuthConfiguration();
	}

	protected void setAuthConfiguration() {
		ConnectionProperties cp = getConnectionProperties();
		// Set OOTB - Basic authentication support by implementing
		// CredentialsProvider
		httpClient.getParams().setParameter(
				"http.authentication.credential-provider",
				new AuthenticatorCredentialsProvider(cp));
		
		
		// Credentials are registered only when both user and password are non-null, and only for
		// the target host and port in any realm.
		if (cp.getBasicAuthUser() != null && cp.getBasicAuthPass() != null) {
			Credentials defaultcreds = new UsernamePasswordCredentials(
					cp.getBasicAuthUser(), cp.getBasicAuthPass());
			httpClient.getState().setCredentials(
					new AuthScope(cp.getHost(), cp.getPort(),
							AuthScope.ANY_REALM), defaultcreds);
		
			// With preemptive mode on, credentials go out with the first request instead of after
			// a 401 challenge.
			httpClient.getParams().setAuthenticationPreemptive(true);
		}
		// Add support of proxy if exist
		if (getConnectionProperties().hasProxySettings()) {
			httpClient.getHostConfiguration().setProxy(
					getConnectionProperties().getProxyHost(),
					getConnectionProperties().getProxyPort());
		}

	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// toString is answered locally, without any network call and before the disposal check.
		if (method.getName().trim().equals("toString")) {
			return toString();
		}

		checkIfDisposed();
		InvocationInfo invocationInfo = new InvocationInfo(method, args);
		InvocationResult result = null;
		ObjectInputStream ois = null;
		invocationInfo.setUniqueSessionID(uniqueSessionID);

	    PostMethod postMethod = getPostMethod(connectionProperties.toUrl());
	    setCookiesToConnection(postMethod);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);

		oos.writeObject(invocationInfo);
		// Closing the stream before toByteArray pushes all buffered serialized bytes into bos.
		oos.close();
		byte buf[] = bos.toByteArray();
		// This header goes into the connection properties' header map, so the loop below sends it.
		// It is why the response is checked for gzip encoding.
		connectionProperties.addEntryToHeadersMap("Accept-Encoding", "gzip");
		postMethod.setRequestEntity(new ByteArrayRequestEntity(buf,
				"application/octet- serializable object"));

		Set<String> headersMapKeys = connectionProperties.getHeaderMapKeySet();
		for (String headerKey : headersMapKeys) {
			postMethod.addRequestHeader(headerKey, connectionProperties
					.getHeaderValue(headerKey));
		}

		try {
			int httpStatusCode = httpClient.executeMethod(postMethod);
			// Cookies are read before the status check, so Set-Cookie headers from non-200 replies
			// are also kept.
			getCookiesFromConnection(postMethod);
			if (httpStatusCode == HttpStatus.SC_OK) {
				Header encodingHeader = postMethod
						.getResponseHeader("Content-Encoding");
				// The body is decompressed only when Content-Encoding is exactly "gzip". Any other
				// value is read as raw serialized data.
				if (encodingHeader != null && encodingHeader.getValue().equals("gzip")) {
					ois = new ObjectInputStream(new GZIPInputStream(postMethod
							.getResponseBodyAsStream()));
				} else {
					ois = new ObjectInputStream(postMethod
							.getResponseBodyAsStream());
				}
				result = (InvocationResult) ois.readObject();
                ois.close();
			} else {
				String errorMsg = postMethod.getResponseBodyAsString();
				// If checkConnection returns normally, result stays null when passed to
				// handleResult. An Exception it throws is caught below and wrapped.
				checkConnection(httpStatusCode, errorMsg, invocationInfo);
			}
		} catch (SSLHandshakeException ssle) {
			// A failed TLS handshake is wrapped like any other failure, but an extra message is
			// also logged and printed to stdout.
			result = new InvocationResult(null, ssle);

			String ssleDesc = ssle.getMessage()+
			"\n*** ERROR *** \n"+"Https installation of BAC with unauthorized (not from trusted authority) certificate (for example QA installation)\u00ef\u00bf\u00bd it should be installed on the client's JRE as well - See The Hardenning guide for further information.(Since BAC 8.0)"+"\n*** ERROR ***"; 
			logger.error(ssleDesc);
			System.out.println(ssleDesc);
		} catch (Exception e) {
			// Failures are not rethrown here. They become an InvocationResult with a null value,
			// and handleResult deals with them.
			result = new InvocationResult(null, e);
			logger.error(e);
		} finally {
			if(oos!=null){
				 try{
					 oos.close();
				 }catch(Exception ex){
					 logger.error("Failed to close output stream to server.",ex);
				 }
			}
			if(ois!=null){
				 try{
					 ois.close();
				 }catch(Exception ex){
					 logger.error("Failed to close input stream to server.",ex);
				 }
			}
			try{
				if(postMethod!=null){
					// Releasing returns the connection to the shared pool; the manager's per-host
					// limit can otherwise be used up.
					postMethod.releaseConnection();
				}
			}catch(Exception ex){
			}
			
		}
		return handleResult(result, method);
	}

	private void setCookiesToConnection(PostMethod filePost) {
		if (connectionProperties.getCookies()!=null){
			filePost.getParams().setCookiePolicy(CookiePolicy.RFC_2109);
			filePost.setRequestHeader("Cookie", connectionProperties.getCookies());
		}		
	}

	private void getCookiesFromConnection(PostMethod filePost) {
		try{
		// The RFC_2109 policy is set only by setCookiesToConnection, so responses are scanned only
		// when the properties held cookies before the request. Each Set-Cookie value is handed to
		// setCookieString in order.
		if (filePost.getParams().getCookiePolicy().equals(CookiePolicy.RFC_2109)){
			Header[] setCookieHeaders = filePost.getResponseHeaders("Set-Cookie");
			if (setCookieHeaders!=null && setCookieHeaders.length>0){
				for (Header setCookieHeader:setCookieHeaders){
					getConnectionProperties().setCookieString(setCookieHeader.getValue());
				}
			}
		}
		} catch(Throwable t) {
			// Cookie errors are logged and swallowed, so they never fail the call itself.
			logger.error("Failed to perform Set-Cookie header, connection properties: "+getConnectionProperties().toString(), t);
		}
	}
	
	@Override
	protected Logger getLogger() {
		return logger;
	}

	public static Logger logger = LogManager
			.getLogger(HttpClientBasedInvocationHandler.class);

	/**
	 * The manager is static, so every handler in the JVM draws from the same connection pool.
	 */
	protected static MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
	// each handler keeps its own credentials and proxy; the connections are pooled for all
	protected HttpClient httpClient = new HttpClient(manager);

	protected PostMethod getPostMethod(URL url) {
	    // A new PostMethod is built for each invocation and released in invoke's finally block.
	    return new PostMethod(url.toString());
	}
	
}
