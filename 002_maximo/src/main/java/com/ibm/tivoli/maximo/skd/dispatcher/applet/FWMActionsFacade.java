package com.ibm.tivoli.maximo.skd.dispatcher.applet;

import com.ibm.json.java.JSONObject;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvGanttModel;
import ilog.views.gantt.IlvTimeInterval;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * The dispatcher applet's side of the map: it hands the map the requests it has to carry out.
 */
public class FWMActionsFacade {

	private final Consumer<JSONObject> map;

	public FWMActionsFacade(Consumer<JSONObject> map) {
		this.map = map;
	}

	/**
	 * Hands the map the visible interval (start and end in milliseconds) and the ids of the model's
	 * activities that overlap it.
	 */
	public void updateMap(IlvTimeInterval interval, IlvGanttModel model, JSONObject json) {
		List<String> activities = new ArrayList<String>();
		for (Iterator<IlvActivity> i = model.activityIterator(); i.hasNext();) {
			IlvActivity activity = i.next();
			if (activity.getStartTime().before(interval.getEnd()) && activity.getEndTime().after(interval.getStart()))
				activities.add(activity.getID());
		}
		json.put("action", "updateMap");
		json.put("start", interval.getStart().getTime());
		json.put("end", interval.getEnd().getTime());
		json.put("activities", activities);
		map.accept(json);
	}
}
