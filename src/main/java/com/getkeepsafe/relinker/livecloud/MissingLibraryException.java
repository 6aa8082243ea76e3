/*
 * Unchecked exception whose message is the missing library's name.
 */
package com.getkeepsafe.relinker.livecloud;

public class MissingLibraryException extends RuntimeException
{
	public MissingLibraryException(String libName) {
		super(libName);
	}
}
