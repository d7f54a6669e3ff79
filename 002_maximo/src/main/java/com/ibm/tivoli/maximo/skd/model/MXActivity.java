package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.model.general.IlvGeneralActivity;

import java.util.Date;

/**
 * An activity of the scheduler's Gantt model (a work order, PM, ...) with its properties.
 */
public class MXActivity extends IlvGeneralActivity {

	public MXActivity(String id, String name, Date startTime, Date endTime) {
		super(id, name, startTime, endTime);
	}
}
