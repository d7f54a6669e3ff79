/*
 * Coalesces the Gantt chart's time-scroll events so the map facade is updated once per burst of
 * scrolling. Duration and min/max changes are only logged. Each visible-time change stores the
 * latest event and, if no handler thread is pending, starts one. That thread waits a second, then
 * passes the stored event's visible interval and the chart's Gantt model to updateMap. The
 * listener's monitor guards the shared event and thread fields.
 */
package com.ibm.tivoli.maximo.skd.dispatcher.applet.listeners;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.dispatcher.applet.FWMActionsFacade;
import com.ibm.tivoli.maximo.skd.dispatcher.applet.renderer.FWMUtility;

import ilog.views.gantt.IlvScheduleChart;
import ilog.views.gantt.event.TimeChangedEvent;
import ilog.views.gantt.event.TimeScrollListener;
import ilog.views.gantt.event.VisibleDurationChangedEvent;
import ilog.views.gantt.event.VisibleTimeChangedEvent;

public class FWMTimeScrollListener implements TimeScrollListener {

	FWMActionsFacade mapFacade;
	IlvScheduleChart chart;
    /**
     * Latest visible-time event, overwritten by each new event and cleared after the map update.
     */
    private VisibleTimeChangedEvent saveVTC = null;
	/**
	 * Pending handler thread; while it is non-null, later events only replace saveVTC instead of
	 * starting another thread.
	 */
	private VisibleTimeChangedHandler threadVTC = null;

	/**
	 * Delay in milliseconds before the handler applies the latest event; events arriving within it
	 * are merged into one update.
	 */
	private static final int EVENTDELAY = 1000;
	
	public FWMTimeScrollListener(FWMActionsFacade mapFacade, IlvScheduleChart chart) {
		this.mapFacade = mapFacade;
		this.chart = chart;
	}

	@Override
	public void maxVisibleTimeChanged(TimeChangedEvent evnt) {
		FWMUtility.getUtility().logDebugMessage(
				"maxVisible " + evnt.getTimeScrollable().getVisibleInterval().getStart()
				+ " " + evnt.getTimeScrollable().getVisibleInterval().getEnd());
	}

	@Override
	public void minVisibleTimeChanged(TimeChangedEvent evnt) {
		FWMUtility.getUtility().logDebugMessage(
				"minVisible " + evnt.getTimeScrollable().getVisibleInterval().getStart()
				+ " " + evnt.getTimeScrollable().getVisibleInterval().getEnd());
		
	}

	@Override
	public void visibleDurationChanged(VisibleDurationChangedEvent evnt) {
		FWMUtility.getUtility().logDebugMessage(
				"visibleDurationChanged " + evnt.getTimeScrollable().getVisibleInterval().getStart()
				+ " " + evnt.getTimeScrollable().getVisibleInterval().getEnd());
		
	}

	@Override
	public void visibleTimeChanged(VisibleTimeChangedEvent evnt) {
		FWMUtility.getUtility().logDebugMessage(
				"VisibleTimeChangedEvent " + evnt.getTimeScrollable().getVisibleInterval().getStart()
				+ " " + evnt.getTimeScrollable().getVisibleInterval().getEnd());
		
		// keep only the latest event; a single delayed handler thread processes it
		synchronized (this) {
			saveVTC = evnt;
			if (this.threadVTC == null) {
				threadVTC = new VisibleTimeChangedHandler();
				threadVTC.start();
			}
		}
	}

	protected void doVisibleTimeChange() {
		FWMUtility.getUtility().logDebugMessage(
				"doVisibleTimeChange " + saveVTC.getTimeScrollable().getVisibleInterval().getStart()
				+ " " + saveVTC.getTimeScrollable().getVisibleInterval().getEnd());
		
		synchronized (this) {
			// Cleared inside the lock, so an event that takes the lock after this block starts a
			// fresh handler thread.
			this.threadVTC = null;
			mapFacade.updateMap(saveVTC.getTimeScrollable().getVisibleInterval(), chart.getGanttModel(),
					new JSONObject());
			saveVTC = null;
		}
	}

	class VisibleTimeChangedHandler extends Thread {
		public void run() {
			try {
				sleep(EVENTDELAY);
			} catch (InterruptedException ie) {
				// Thread interrupted
				return;
			} finally {
				// Runs in finally, so the map update also happens when the sleep is interrupted.
				doVisibleTimeChange();
			}
		}
	}
}
