package com.torvaza.dsm.tools;

import java.io.Serializable;

 class StoredKey implements Serializable {
	private static final long serialVersionUID = -3129001393236752900L;
	// the key name and the wrapped key; the field names are part of the serialized form of
	// exported key files
	String thing1;
	byte[] thing2;
	
		public void setKeyName(String s) {
			this.thing1 = s;
		}
		
		public void setWrappedKey(byte[] b) {
			this.thing2 = b;
		}
		
		public Object getKeyName() {
			return this.thing1;
		}
		
		public byte[] getWrappedKey() {
			return this.thing2;
		}
}
