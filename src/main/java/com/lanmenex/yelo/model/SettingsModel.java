/*
 * Holds a setting's title, description and an int check state that changeCheck toggles between 0
 * and 1.
 */
package com.lanmenex.yelo.model;

public class SettingsModel {
	private String settingTitle;
	private String settingDesc;
	private int check;

	public SettingsModel(String title, String desc, int check) {
		super();
		this.settingTitle = title;
		this.settingDesc = desc;
		this.check = check;
	}

	public String getSettingTitle() {
		return settingTitle;
	}

	public void setSettingTitle(String settingTitle) {
		this.settingTitle = settingTitle;
	}

	public String getSettingDesc() {
		return settingDesc;
	}

	public void setSettingDesc(String settingDesc) {
		this.settingDesc = settingDesc;
	}

	public int getCheck() {
		return check;
	}

	public void setCheck(int check) {
		this.check = check;
	}

	/**
	 * Flips 0 to 1 and 1 to 0; any other value, e.g. 2, is left as it is.
	 */
	public void changeCheck() {
		if (check == 0) {
			this.check = 1;
		} else if (check == 1) {
			this.check = 0;
		}
	}
}
