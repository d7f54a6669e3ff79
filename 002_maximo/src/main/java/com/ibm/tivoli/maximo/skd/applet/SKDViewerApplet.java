package com.ibm.tivoli.maximo.skd.applet;

/**
 * The scheduler viewer applet as seen by its renderers: it holds the locale data of the user it was
 * started for.
 */
public class SKDViewerApplet {

	private final SKDUserLocaleData skdUserLocaleData;

	public SKDViewerApplet(SKDUserLocaleData skdUserLocaleData) {
		this.skdUserLocaleData = skdUserLocaleData;
	}

	public SKDUserLocaleData getSKDUserLocaleData() {
		return skdUserLocaleData;
	}
}
