/*
 * Public-field record of a country's names, ISO value and Code.
 */
package com.lanmenex.yelo.model;

public class CountryCode {

	public String Name;
	public String LocalName;
	public String ISO;
	public String Code;
}
