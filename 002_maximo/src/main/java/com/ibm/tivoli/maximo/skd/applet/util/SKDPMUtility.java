package com.ibm.tivoli.maximo.skd.applet.util;

import com.ibm.tivoli.maximo.skd.model.MXActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the PMs changed in the chart whose forecast has still to be computed again.
 */
public class SKDPMUtility {

	private static final SKDPMUtility skdPMUtility = new SKDPMUtility();

	private final Set<String> pendingReforecast = new HashSet<String>();

	public static SKDPMUtility getSKDPMUtility() {
		return skdPMUtility;
	}

	public synchronized void setPMPendingReforecast(String pmId, boolean pending) {
		if (pending)
			pendingReforecast.add(pmId);
		else
			pendingReforecast.remove(pmId);
	}

	public synchronized boolean isPMPendingReforecast(MXActivity pm) {
		return pendingReforecast.contains(pm.getID());
	}
}
