/*
 * The name/value pair is a non-static inner class, so creating one needs an enclosing DBData
 * instance.
 */
package com.lanmenex.yelo.model;

public class DBData {

	public class DBDataSettings {

		public String name;
		public String value;

		public DBDataSettings(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
