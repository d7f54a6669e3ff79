/*
 * Checks that FWMTimeScrollListener folds a burst of visible-time changes on a schedule chart into
 * one map update, sent through FWMActionsFacade, that holds the last visible interval and the IDs
 * of the activities inside it. Updates arrive asynchronously, so they are collected in a
 * CopyOnWriteArrayList and waited for.
 */
package com.ibm.tivoli.maximo.skd.dispatcher.applet.listeners;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.dispatcher.applet.FWMActionsFacade;
import com.ibm.tivoli.maximo.skd.model.MXActivity;

import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvGanttModel;
import ilog.views.gantt.IlvScheduleChart;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class FWMTimeScrollListenerTest {
	static final long HOUR = 3600000L;

	/**
	 * Polls up to 100 times at 50 ms, then waits another 300 ms so that a surplus update would
	 * also be counted before the size is asserted.
	 */
	static void waitFor(List<JSONObject> updates, int size) throws InterruptedException {
		for (int i = 0; i < 100 && updates.size() < size; i++)
			Thread.sleep(50);
		Thread.sleep(300);
		assertEquals(size, updates.size());
	}

	@Test
	void burstOfScrollsGivesOneMapUpdateWithTheLastInterval() throws Exception {
		IlvGanttModel model = new IlvGanttModel();
		model.addActivity(new MXActivity("WO1", "Seal", new Date(0), new Date(10 * HOUR)));
		model.addActivity(new MXActivity("WO2", "Pump", new Date(20 * HOUR), new Date(30 * HOUR)));
		model.addActivity(new MXActivity("WO3", "Boiler", new Date(40 * HOUR), new Date(50 * HOUR)));
		IlvScheduleChart chart = new IlvScheduleChart(model);
		List<JSONObject> updates = new CopyOnWriteArrayList<JSONObject>();
		chart.addTimeScrollListener(new FWMTimeScrollListener(new FWMActionsFacade(updates::add), chart));
		chart.setVisibleDuration(new IlvDuration(12 * HOUR));
		for (int i = 0; i <= 5; i++)
			chart.setVisibleTime(new Date(i * 2 * HOUR));
		// Nothing is sent while the burst is still running.
		assertTrue(updates.isEmpty());
		waitFor(updates, 1);
		JSONObject json = updates.get(0);
		// The last scroll starts at 5 * 2 = 10 hours, and a 12-hour window ends at 22; only WO2
		// (20 to 30) lies in it, since WO1 ends at 10 and WO3 starts at 40.
		assertEquals(10 * HOUR, json.get("start"));
		assertEquals(22 * HOUR, json.get("end"));
		assertEquals(Arrays.asList("WO2"), json.get("activities"));
		chart.setVisibleTime(new Date(0));
		waitFor(updates, 2);
		// The window from 0 to 12 holds only WO1.
		assertEquals(Arrays.asList("WO1"), updates.get(1).get("activities"));
	}
}
