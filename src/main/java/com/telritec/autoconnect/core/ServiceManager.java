/*
 * Holds, as an enum singleton, the icon, label, running text and home activity class that
 * ScanService reads to build its notification. The setters must be called before that notification
 * is shown, or the getters return 0 and null.
 */
package com.telritec.autoconnect.core;

public enum ServiceManager {
	INSTANCE;

	private int icon;
	private CharSequence publicLabel;
	private CharSequence publicNameRunning;
	private Class<?> home;
	
	public void setHomePage(Class<?> page) {
		home = page;
	}

	public void setPublicServiceLabel(CharSequence label) {
		publicLabel = label;
	}

	public CharSequence getPublicServiceLabel() {
		return publicLabel;
	}

	public CharSequence getPublicNameServiceRunning() {
		return publicNameRunning;
	}

	public void setPublicNameServiceRunning(CharSequence publicName) {
		publicNameRunning = publicName;
	}

	public Class<?> getHome() {
		return home;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}
}
