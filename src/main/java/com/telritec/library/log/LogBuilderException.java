package com.telritec.library.log;

/**
 * Thrown when a log builder or list item can't build its entry; wraps the cause.
 */
public class LogBuilderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LogBuilderException(String message, Exception cause)
	{
		super(message, cause);
	}
}
