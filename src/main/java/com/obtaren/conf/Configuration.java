package com.obtaren.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Class that holds configuration as properties.
 * The properties can be retrieved using a key and can be updated. For persistency, 
 * the object support writing the properties to a file and reading them from a file.<br>
 * Properties can also be specified using the System properties of the JVM. In this case, these
 * properties will override the object's property. This allows running the process from 
 * the Command Line with some explicit args (properties) that will override properties stored in the object.
 *
 */
public class Configuration {
	
    private Properties properties = new Properties();

    Logger logger = Logger.getLogger(Configuration.class);
    
    /**
     * Keys are merged into the current set; a key that is loaded again takes the newer value.
     */
    public boolean loadPropertiesFromFile(String filename){
        File f = new File(filename);
    	try {
			properties.load(new FileInputStream(f));
			return true;
		} 
    	catch (IOException e) {
    		logger.error("failed to load - caught exception. filename:" + filename, e);
		}
    	return false;
    }
    
    public boolean loadPropertiesAsResource(String filename){
    	// Without a leading "/", the name resolves relative to the com/obtaren/conf package.
    	InputStream ins = Configuration.class.getResourceAsStream(filename);
    	if (ins == null) {
    		logger.error("failed to find resource. resource:" + filename);
    		return false;
    	}
    	
    	try {
			properties.load(ins);
		} catch (IOException e) {
			logger.error("failed to load - caught exception. resource:" + filename, e);
		}
    	return true;
    }    
    
    public boolean setProperty(String key,String val){
    	// A JVM system property with the same key still wins when the value is read.
    	properties.setProperty(key, val);
    	return true;
    }
    public String getProperty(String key){
    	// JVM system properties, e.g. -Dkey=value, take precedence over stored values.
    	String val = System.getProperty(key);
    	if (val == null)
    		val = properties.getProperty(key);
    	return val;
    }
    public String getProperty(String key,String defVal){
    	String val = getProperty(key);
    	if (val == null)
    		return defVal;
    	return val;
    }
    
    public long getPropertyAsLong(String key,long defVal){
    	String v = getProperty(key);
    	long ret = defVal;
    	if (v != null){
    		try{
    			// Unparsable text such as "12a" falls back to defVal without logging.
    			ret = Long.parseLong(v);
    		}
    		catch (Exception e) {
			}
    	}
    	return ret;
    }
    public int getPropertyAsInt(String key,int defVal){
    	String v = getProperty(key);
    	int ret = defVal;
    	if (v != null){
    		try{
    			ret = Integer.parseInt(v);
    		}
    		catch (Exception e) {
			}
    	}
    	return ret;
    }
    

    public boolean getPropertyAsBoolean(String key,boolean defVal){
    	String v = getProperty(key);
    	boolean ret = defVal;
    	if (v != null){
    		try{
    			// Never throws: any text other than "true" in any case, e.g. "yes", gives false
    			// rather than defVal.
    			ret = Boolean.parseBoolean(v);
    		}
    		catch (Exception e) {
			}
    	}
    	return ret;
    }
    
    
    
    public double getPropertyAsDouble(String key,double defVal){
    	String v = getProperty(key);
    	double ret = defVal;
    	if (v != null){
    		try{
    			ret = Double.parseDouble(v);
    		}
    		catch (Exception e) {
			}
    	}
    	return ret;
    }


    
    
    public boolean savePropertiesToFile(String filename){
        File f = new File(filename);
    	try {
			// Only the stored properties are written; system-property overrides are left out.
			properties.store(new FileOutputStream(f), null);
			return true;
		} 

    	catch (IOException e) {
    		logger.error("failed to store - caught exception. filename:" + filename, e);
		}
    	return false;
    }


    
}
