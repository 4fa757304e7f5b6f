package com.mf.java.ui.diag.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/**
 * History Utilities class specific to store and recall URL history from Client.hosts
 */

public class HistoryUtils {

	/** 
	 * The relative path of the file, to store the History 
	 */
	protected static final String VISITED_HOSTS_FILE = "conf/Client.hosts";

	/**
	 * Set of Visited Hosts. Used LinkedHashSet to iterate over the collection in the order
	 * of Insertion and also as Unique value is required
	 */
	protected static final Set<String> VISITED_HOSTS = new LinkedHashSet<String>();
	
	/**
	 * @return - result - Object[] - That contains all the URL history (visited hosts)
	 * @throws IOException
	 */
	public static Object[] fetchVisitedHosts() throws IOException
	{
		String visitedHostsStr = "";
		File visitedHostsFile = new File(VISITED_HOSTS_FILE);
		Scanner scanner = null;
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(visitedHostsFile);
			scanner = new Scanner(fis, StandardCharsets.UTF_8.toString());
			// "\A" matches only at input start, so next() returns the whole file as one token.
			scanner.useDelimiter("\\A");
			// An empty file has no token, so it counts as no history.
			visitedHostsStr = scanner.hasNext() ? scanner.next() : "";
		}
		catch(IOException e)
		{
			// A missing or unreadable file is treated the same as an empty one.
			visitedHostsStr = "";
		}
		finally
		{
			if(scanner != null) scanner.close();
			if(fis != null) fis.close();
		}
		
		// Splitting "" still yields one element, so the set can hold an empty entry;
		// storeVisitedHost skips blank entries when writing.
		String[] visitedHostsList = visitedHostsStr.split("\n");
		for(String s: visitedHostsList)
		{
			// The set is static and never cleared, so repeated calls only add new hosts and
			// duplicates are dropped.
			VISITED_HOSTS.add(s);
		}

		return convertToObject(VISITED_HOSTS);
	}
	
	/**
	 * @param url - the visited URL
	 * @return the added host as an Object, or null if it was already stored
	 * @throws IOException
	 */
	public static Object storeVisitedHost(String url) throws IOException
	{
		Object addedHost = null;
		
		File hostsFile = new File(VISITED_HOSTS_FILE);
		FileWriter fw = null;
		try
		{
			// add returns false for a known URL, so the file is rewritten only when a new one
			// appears and null is returned otherwise.
			if(VISITED_HOSTS.add(url))
			{
				addedHost =  convertToObject(url);
				// Start from all over again - Re-write the previously stored results, along with the addition of the latest URL (unique)
				fw = new FileWriter(hostsFile, false);
				for(String host: VISITED_HOSTS)
				{
					if(host != null && host.trim().length() > 0)
						fw.write(host + "\n");
				}
			}
		}
		finally
		{
			if(fw != null) fw.close();
		}
		
		return addedHost;
	}

	/**
	 * Converts a Set of hosts to an Object[] array
	 * @param hosts
	 * @return
	 */
	public static Object[] convertToObject(Set<String> hosts)
	{
		if(hosts != null && hosts.size() > 0)
		{
			List<Object> objects = new ArrayList<Object>();
			
			for(String str: hosts)
			{
				objects.add(convertToObject(str));
			}
			
			return objects.toArray(new Object[]{});
		}
		
		// Null or empty input gives an empty array rather than null.
		return new String[]{};
	}
	
	/**
	 * Wraps a host in an Object whose toString, equals and hashCode are based on the host string
	 * @param host
	 * @return
	 */
	public static Object convertToObject(String host)
	{
		// Two wrappers of the same host are equal and hash alike, so they compare as one entry.
		return new Object()
		{
			@Override
			public int hashCode()
			{
				return toString().hashCode();
			}
			
			@Override
			public boolean equals(Object obj)
			{
				return this.toString().equals(obj.toString());
			}
			
			@Override
			public String toString()
			{
				return host;
			}
		};
	}
}
