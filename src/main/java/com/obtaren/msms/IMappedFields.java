/*
 * Externalizable type that looks up a field value by its name.
 */
package com.obtaren.msms;

import java.io.Externalizable;

public interface IMappedFields extends Externalizable {

	String getFieldValue(String fieldName);	
	
}
