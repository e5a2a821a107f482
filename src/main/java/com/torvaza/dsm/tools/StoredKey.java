package com.torvaza.dsm.tools;

import java.io.Serializable;

 class StoredKey implements Serializable {
	private static final long serialVersionUID = -3129001393236752900L;
	String thing1;
	byte[] thing2;
	
		public void setThing1(String s) {
			this.thing1 = s;
		}
		
		public void setThing2(byte[] b) {
			this.thing2 = b;
		}
		
		public Object getThing1() {
			return this.thing1;
		}
		
		public byte[] getThing2() {
			return this.thing2;
		}
}
