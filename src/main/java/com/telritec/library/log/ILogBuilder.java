package com.telritec.library.log;

/**
 * Two-step builder: each build call prepares what its matching getter returns.
 */
public interface ILogBuilder {
	 
	public void buildHeader();
	public String getHeader();
	
	public void buildLogEntry() throws LogBuilderException;	
	public String getLogEntry();
}
