// Stand-in for the Gantt charting library's general activity (ilog.views.gantt.model.general.
// IlvGeneralActivity): an activity with named properties; "startTime", "endTime" and "name" answer its
// own times and name.
package ilog.views.gantt.model.general;

import ilog.views.gantt.IlvActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IlvGeneralActivity implements IlvActivity {

	private final String id;
	private final String name;
	private final Date startTime;
	private final Date endTime;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public IlvGeneralActivity(String id, String name, Date startTime, Date endTime) {
		this.id = id;
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public Object getProperty(String property) {
		if ("startTime".equals(property))
			return startTime;
		if ("endTime".equals(property))
			return endTime;
		if ("name".equals(property))
			return name;
		return properties.get(property);
	}

	public void setProperty(String property, Object value) {
		properties.put(property, value);
	}
}
