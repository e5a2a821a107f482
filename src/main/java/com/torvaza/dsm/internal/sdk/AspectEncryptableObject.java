/*
 * Holds named parameters for an encrypt or decrypt call, plus numbered errors collected along the
 * way. The constructor seeds one empty-string entry per field declared in DSMValues. setParm skips
 * null keys or values, which Hashtable would reject, and clear resets every key to an empty
 * string.
 */
package com.torvaza.dsm.internal.sdk;

import com.torvaza.dsm.commons.DSMValues;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Iterator;

public class AspectEncryptableObject {

	Hashtable parms = new Hashtable();
	
	Hashtable errors;

	private Object object;

	public AspectEncryptableObject() {
		Field[] fields = DSMValues.class.getDeclaredFields();
		for (int x = 0; x < fields.length; x++){
			parms.put(fields[x].getName(), new String());
		}
	}
	public void setParm(String key, Object value) {
		if(key != null && value != null)
			parms.put(key,value);
	}

	public Object getParm(String key) {
		return parms.get(key);
	}
	
	public void clear() {
		Iterator iter = parms.keySet().iterator();
		while(iter.hasNext()){
			parms.put(iter.next(), new String());
		}
	}
	
	public int getErrorCount() {
		return errorCount;
	}
	private int errorInFocus;
	private int errorCount;
	

	public void addError(Exception e) {
		if(null == errors)
			errors = new Hashtable();
		errors.put(++errorCount,e);
	}
	
	/**
	 * Errors are stored under 1, 2, 3 and so on, and this cursor walks them in that order. It is
	 * never reset, so after the last error every further call returns null.
	 */
	public Exception getNextError() {

		errorInFocus++;
		if(errors != null && errors.containsKey(errorInFocus)) 
			return (Exception)errors.get(errorInFocus);
		else 
				return null;

	}
}
