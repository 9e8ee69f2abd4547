/*
 * Public-field theme record: id, name, three color ints and two selection flags.
 */
package com.lanmenex.yelo.model;

public class ThemesModel {
	public int id;
	public String name;
	public int color1;
	public int color2;
	public int color3;
	public boolean isSelected;
	public boolean isSelectedForDelete;
}
