/*
 * Builds one log line per thread-local use: chained add calls append space-separated parts to a
 * buffer, and flush sends the buffer to log4j at the current level. It is meant to be reached
 * through a setLogger, then setLevel, then add, then flush sequence. Flush clears the buffer and
 * falls back to the root logger, so the next message uses the root logger unless a class is set
 * again.
 */
package com.obtaren.msms;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class InternalLogger{
	private final StringBuilder sb = new StringBuilder();
	/**
	 * Stack traces printed to this writer go byte by byte into sb through the anonymous stream
	 * below, so they become part of the pending message.
	 */
	PrintWriter w = new PrintWriter(new OutputStream() {

		@Override
		public void write(int b) throws IOException {
			sb.append((char)b);
		}

		public void write(byte[] b) { 
	        sb.append(new String(b));
	    }

		public void write(byte[] b, int off, int len) { 
			sb.append(new String(b, off, len));
	    }		
	});
	StringBuilder sbTmp = new StringBuilder();
	private Logger logger = Logger.getRootLogger();
	private Logger rootLogger = logger;
	private Level level = Level.DEBUG;
	/**
	 * Cached result of logger.isEnabledFor(level), recomputed only in setLevel; the add methods
	 * consult this flag instead of log4j.
	 */
	private boolean isLogEnabled = true;
	
	void setLogger(Class clazz){
		logger = Logger.getLogger(clazz);
	}
	/**
	 * Any text still pending is flushed under the old level before the new level takes effect.
	 */
	void setLevel(Level level){
		if (sb.length() > 0)
			flush();
		
		this.level = level;
		isLogEnabled = isLogEnabled();
	}
	
    public InternalLogger add(String s) {
    	if (isLogEnabled)
    		addString(s);
        return this;
    }	
    public InternalLogger add(int n) {
    	if (isLogEnabled)
			try {
		        addString(Integer.toString(n));    			
			}
			catch (Exception e) {				
			}
        return this;
    }
    public InternalLogger add(Object o){
    	if (isLogEnabled)
    		addString(o.toString());
    	return this;
    }
    public InternalLogger add(String k,String[] v) {
    	if (isLogEnabled)
    		addKV(k, formatArray(v));
        return this;
    }	
    
    
    public InternalLogger add(String k,Object v) {
    	if (isLogEnabled)
    		addKV(k, v.toString());
        return this;
    }	
    /**
     * A length above 1 means at least one element follows the opening bracket, so commas separate
     * elements: {"a","b"} gives "[a,b]", and an empty array gives "[]".
     */
    private <T> String formatArray(T[] v) {
    	if (v == null)
    		return "null";
    	sbTmp.setLength(0);
    	sbTmp.append("[");
    	for (T t : v){
    		if (sbTmp.length() > 1)
    			sbTmp.append(",");
			sbTmp.append(t);
		}
    
    	sbTmp.append("]");
    	return sbTmp.toString();
	}
	public InternalLogger add(String k, boolean v) {
    	if (isLogEnabled)
    		addKV(k, new Boolean(v).toString());
    	return this;
	}	
    public InternalLogger add(String k,String v) {
    	if (isLogEnabled)
    		addKV(k, v);
        return this;
    }	
    private void addString(String s) {
        if (sb.length() > 0)
        	sb.append(" ");
        sb.append(s);
	}

	/**
	 * Produces k='v'; for example ("id", "7") appends id='7', with a leading space when the buffer
	 * is not empty.
	 */
	private void addKV(String k, String v) {
		if (sb.length() > 0)
        	sb.append(" ");
        sb.append(k).append("='").append(v).append("'");
	}
	
	public InternalLogger add(String k, int v) {
    	if (isLogEnabled)
			try {
		        addKV(k, Integer.toString(v));    			
			}
			catch (Exception e) {				
			}
        return this;
    }	
    
    public InternalLogger add(Throwable e) {
    	if (isLogEnabled)
    		try{
    			sb.append("caught an exception: ");		
    			e.printStackTrace(w);
    			w.flush();
    		}
    		catch(Exception x){
    			x.printStackTrace();
    		}    		
        return this;
    }
	/**
	 * The buffer is cleared even when logging is disabled, so text that was never logged does not
	 * carry over into the next message.
	 */
	public void flush() {    
        if (isLogEnabled)
        	logger.log("InternalLogger",level, sb.toString(),null);
        sb.setLength(0);
        logger = rootLogger;
    }
	
	private boolean isLogEnabled(){
		return logger.isEnabledFor(level);
	}

}
