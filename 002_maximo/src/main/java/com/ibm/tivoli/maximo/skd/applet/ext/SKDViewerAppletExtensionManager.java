/*
 * One shared registry of activity-bar renderers: extensions register through
 * addActivityBarRenderer and readers get them back in registration order.
 */
package com.ibm.tivoli.maximo.skd.applet.ext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The extensions added to the viewer applet, in the order they were added.
 */
public class SKDViewerAppletExtensionManager {

	private static final SKDViewerAppletExtensionManager extensionManager = new SKDViewerAppletExtensionManager();

	private final List<SKDActivityBar> activityBarRenderers = new ArrayList<SKDActivityBar>();

	public static SKDViewerAppletExtensionManager getSKDViewerAppletExtensionManager() {
		return extensionManager;
	}

	public void addActivityBarRenderer(SKDActivityBar renderer) {
		activityBarRenderers.add(renderer);
	}

	/**
	 * The iterator runs over the live list, so registering a renderer during an iteration may make
	 * it fail with ConcurrentModificationException.
	 */
	public Iterator<SKDActivityBar> getActivityBarRenderers() {
		return activityBarRenderers.iterator();
	}
}
