/*
 * Draws each Gantt activity bar and builds its hover tooltips. Bar colors come from one of three
 * sources: a read-only palette, a status or priority palette, or configurable colors when a
 * constraint-violation flag is set. Registered extension bar renderers run next, then the base bar
 * paints. For interruptible activities, rectangles for non-working periods are painted over the
 * bar. The three tooltip methods build HTML from the activity's name, dates, duration and
 * critical-path properties, switching layout for mirrored GUIs and bidirectional text, and append
 * any non-blank text from the extension renderers.
 */
package com.ibm.tivoli.maximo.skd.applet.graphic.renderer;

import com.ibm.tivoli.maximo.skd.applet.ext.SKDActivityBar;
import com.ibm.tivoli.maximo.skd.applet.ext.SKDViewerAppletExtensionManager;
import com.ibm.tivoli.maximo.skd.applet.util.SKDActivityDuration;
import com.ibm.tivoli.maximo.skd.applet.util.SKDConstants;
import com.ibm.tivoli.maximo.skd.applet.util.SKDUtility;
import com.ibm.tivoli.maximo.skd.model.IGanttConfigInfo;

import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.graphic.IlvActivityGraphic;
import ilog.views.gantt.graphic.IlvTimeConverter;
import ilog.views.gantt.graphic.renderer.IlvActivityBar;
import ilog.views.gantt.graphic.renderer.IlvActivityCompositeRenderer;
import ilog.views.gantt.model.general.IlvGeneralActivity;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.TreeSet;

/**
 * Custom activity renderer 
 */
public class CustomActivityRenderer extends
		IlvActivityCompositeRenderer {

	/**
	 * Registers one MyActivityBar as the composite's only renderer, so every bar drawing and
	 * tooltip text for an activity comes from it.
	 */
	public CustomActivityRenderer()
	{
		IlvActivityBar mainBar = new MyActivityBar();
		addRenderer(mainBar);
	}

	/**
	 * Reads the activity's underscore-prefixed properties to pick colors and tooltip content, and
	 * hands each result to the extension renderers.
	 */
	public class MyActivityBar extends IlvActivityBar
	{
		/**
		 * The shared utility that supplies palettes, viewer properties, formatting, locale and
		 * messages to every method of this bar.
		 */
		SKDUtility skdu = SKDUtility.getSKDUtility();

		/**
		 * Sets colors first, then calls the extension renderers, then paints the base bar, and
		 * finally paints the non-working overlays, so the overlays end up on top of the bar.
		 */
		public void draw(Graphics dst, IlvActivityGraphic ag, IlvTransformer t)
		{
			IlvActivity activity = ag.getActivity();

			Date startTime = activity.getStartTime();
			Date endTime = activity.getEndTime();
			LinkedHashSet<TreeSet<Date>> nwDates = null ;
			IlvRect rect = getBounds(ag,t);
			IlvTimeConverter timeConverter = ag.getGanttRow().getTimeConverter();
			// Any failure here, such as a non-Boolean _INTERRUPTIBLE value or an error while
			// listing dates, only prints a trace and leaves nwDates null, so the bar is drawn with
			// no overlay.
			try{
				boolean isActivityInterruptible = false;
				Object v = ((IlvGeneralActivity)activity).getProperty("_INTERRUPTIBLE");
				if ( v != null ){
					Boolean b = (Boolean)v;
					isActivityInterruptible = b.booleanValue();
				}
				if(isActivityInterruptible){
					nwDates = SKDActivityDuration.getSKDActivityDuration().getNWDateListBetweenDates(startTime,endTime);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			Color[] colors = null;
			// Later steps cast outside the try block, so activities reaching this renderer are
			// expected to be IlvGeneralActivity instances.
			IlvGeneralActivity activityBeingProcessed = (IlvGeneralActivity)activity;
			
			Boolean isreadonly =  (Boolean)activityBeingProcessed.getProperty("_READONLY");
			String status = (String)activityBeingProcessed.getProperty("_INTERNALSTATUS");
			String priority = (String)activityBeingProcessed.getProperty("_PRIORITY");
			String datagroupname = (String)activityBeingProcessed.getProperty("_DATAGROUPNAME");
			
			// Read-only bars return straight after the base paint: no violation colors, no
			// extension renderers and no non-working overlays apply to them.
			if(isreadonly!=null&&isreadonly.booleanValue()){
				colors = skdu.getStatusColors("readonly",datagroupname);
				setBackground(colors[0]);
				setForeground(colors[1]);
				super.draw(dst, ag, t);
				return;
			}
			// The global status-colors setting picks whether the palette is keyed by internal
			// status or by priority, both scoped by data group; index 0 is the background and
			// index 1 the foreground.
			if(skdu.usingStatusColors())
				colors = skdu.getStatusColors(status,datagroupname);
			else
				colors = skdu.getPriorityColors(priority,datagroupname);
		
			// A null flag, or a flag that is false, keeps the palette colors; only TRUE switches
			// to the violation colors.
			Object v = activityBeingProcessed.getProperty("_SNEFLNCONSTRAINTVIOLATED");
			if(v!=null)
			{
				Boolean b = (Boolean) v;
				if(b.equals(Boolean.TRUE))
				{
					// The group name becomes part of the property key. For example, a null group
					// gives "workorder.violated.background", and "WORKORDER" is lowercased to the
					// same key; the default background is ff4444.
					if(datagroupname==null)
						datagroupname="workorder";
					else
						datagroupname = datagroupname.toLowerCase();
					
					setBackground(skdu.decodeColor (skdu.getViewerProperty(datagroupname+".violated.background", "ff4444")));

					// When the violated-foreground lookup returns its empty default, the group's
					// general foreground is used instead, and that itself defaults to 000000.
					String fgColor = skdu.getViewerProperty (datagroupname+".violated.foreground", "");
					if (fgColor.equals (""))
						fgColor = skdu.getViewerProperty (datagroupname+".foreground", "000000");

					setForeground(skdu.decodeColor(fgColor));
				}
				else
				{
					setForeground(colors[1]);
					setBackground(colors[0]);
				}
			}
			else
			{
				setForeground(colors[1]);
				setBackground(colors[0]);
			}
			
			// Each extension receives this bar after its colors are set and before it paints, so
			// it can adjust the bar's state for the paint that follows.
			SKDViewerAppletExtensionManager extMgr = SKDViewerAppletExtensionManager.getSKDViewerAppletExtensionManager();
			Iterator<SKDActivityBar> activityBarIterator = extMgr.getActivityBarRenderers();
			while(activityBarIterator.hasNext()){
				SKDActivityBar skdActivityBar = activityBarIterator.next();
				skdActivityBar.draw(this, dst, ag, t);
			}
		
			super.draw(dst, ag, t);
			if(nwDates!=null){
			// Each entry is expected to be a sorted set holding one non-working start and end.
			// Sets that do not hold exactly two non-null dates are skipped. Because the set is
			// sorted, element 0 is the earlier date; for example, {12:00, 08:00} becomes start
			// 08:00 and end 12:00.
			for(Iterator i = nwDates.iterator(); i.hasNext();) {
			    TreeSet pair = (TreeSet)i.next();
			    Object[] nwdatepair = pair.toArray();
			    if(nwdatepair!=null&&(nwdatepair.length==2)){
			    	Date nwStartTime = (Date)nwdatepair[0];
					Date nwEndTime = (Date)nwdatepair[1];
					if((nwStartTime!=null)&&(nwEndTime!=null)){
					    // The time converter maps a date onto the Gantt's time axis. The value is
					    // put in both coordinates, but only x is read back after the view
					    // transform.
					    float nwStartPoint = (float)timeConverter.getUnits(nwStartTime);
					    float nwEndPoint =(float)timeConverter.getUnits(nwEndTime);
		
					    IlvPoint startpoint = new IlvPoint(nwStartPoint,nwStartPoint);
					    t.apply(startpoint);
					    nwStartPoint = startpoint.x;
					    IlvPoint endpoint = new IlvPoint(nwEndPoint,nwEndPoint);
					    t.apply(endpoint);
					    nwEndPoint = endpoint.x;
					    // The overlay width is the x distance between the two transformed points,
					    // truncated to int. Its y and height come from the bar bounds, so the
					    // overlay covers only this bar's row.
					    int distance = (int)Math.abs(nwEndPoint - nwStartPoint);
					    // Painted after super.draw, so the overlay covers the bar across that time
					    // span.
					    dst.setColor(SKDConstants.NON_WORKING_COLOR);
					    dst.fillRect((int)nwStartPoint, (int)(rect.y), distance, (int)(rect.height));
					}
			    }
			}
			}
		}

		
		/**
		 * Builds the center tooltip: name, duration and start and end dates, plus critical flag,
		 * float and late dates whenever either late date is set. Any non-blank extension text is
		 * appended, and the result is wrapped in HTML.
		 */
		public String getToolTipCenterText(IlvActivityGraphic ag, IlvPoint p,
				IlvTransformer t) {
			
			IlvActivity activity = ag.getActivity();
			IlvGeneralActivity gActivity = (IlvGeneralActivity)activity;

			IGanttConfigInfo ganttConfigInfo = skdu.getGanttConfigInfo();
			String tipText = gActivity.getName();
			String startTitle = ganttConfigInfo.getActivityPropertyInfo("startTime").getTitle();
			String endTitle = ganttConfigInfo.getActivityPropertyInfo("endTime").getTitle();
			Date startTime = (Date)gActivity.getProperty("startTime");
			Date endTime = (Date)gActivity.getProperty("endTime");
			String start = skdu.getSKDFormat().dateTimeToDisplayString(startTime, skdu.getUserLocale(), skdu.getUserTimeZone());
			String end = skdu.getSKDFormat().dateTimeToDisplayString(endTime, skdu.getUserLocale(), skdu.getUserTimeZone());

			Boolean bInterruptable = (Boolean)gActivity.getProperty("_INTERRUPTIBLE");
			boolean isInterruptable = false;
			if(bInterruptable!=null){
				isInterruptable = bInterruptable.booleanValue();
			}

			
			// Duration is the span between the dates, minus non-working time for interruptible
			// activities; for example, a span of 10 with 2 non-working gives 8. If the span itself
			// fails, the duration stays 0; if only the non-working lookup fails, the gross span is
			// kept.
			double durationInDouble = 0.0;
			try{
				durationInDouble = SKDActivityDuration.getSKDActivityDuration().durationBetweenTwoDates(startTime, endTime, skdu.getSKDFormat(), skdu.getUserLocale());
				if(isInterruptable){
					double nwTime = SKDActivityDuration.getSKDActivityDuration().getNonWorkingHoursBetweenStartAndEndDates(startTime,endTime);					
					durationInDouble -= nwTime;
				}
			}catch(Exception e){
				
			}
			String durationTitle = skdu.getMessage("duration");
		
			String durationTxt = skdu.getSKDFormat().doubleToDuration(durationInDouble);
			Date latestStartDate = (Date)gActivity.getProperty("_CPMLATESTART");
			Date latestFinishDate = (Date)gActivity.getProperty("_CPMLATEFINISH");
			IlvDuration cpmfloat = (IlvDuration)gActivity.getProperty("_CPMFLOAT");
			Boolean bCritical = (Boolean)gActivity.getProperty("_CPMCRITICAL");
			// A missing float, or one whose conversion fails, is shown as a zero duration.
			double cpmfloatdouble = 0.0;
			try {
				if(cpmfloat!= null)
					cpmfloatdouble = skdu.IlvDurationToDouble(cpmfloat);
			}
			catch(Exception e){}

			String latestStart = null;
			String latestFinish = null;
			// A missing _CPMCRITICAL value is shown as false in the user's locale.
			boolean isCritical = false;			
			String cpmfloatStr = skdu.getSKDFormat().doubleToDuration(cpmfloatdouble);

			if(latestStartDate != null)
				latestStart = skdu.getSKDFormat().dateTimeToDisplayString(latestStartDate,skdu.getUserLocale(), skdu.getUserTimeZone());
			if(latestFinishDate != null)
				latestFinish = skdu.getSKDFormat().dateTimeToDisplayString(latestFinishDate,skdu.getUserLocale(), skdu.getUserTimeZone());
			if(bCritical!= null)
				isCritical = bCritical.booleanValue();

			String cpmcritical = skdu.getSKDFormat().booleanToString(isCritical, skdu.getUserLocale());

			String latestStartTitle = skdu.getMessage("lateststart");
			String latestFinishTitle = skdu.getMessage("latestfinish");
			String floatTitle = skdu.getMessage("float");
			String criticalTitle = skdu.getMessage("critical");
			
			String name = gActivity.getName();
			
			// With bidirectional support on, each date and the name get the text direction
			// configured for their property. Duration, float and critical text get the instance
			// direction only when one is defined.
			if(skdu.isBIDIEnabled()){
				
				String fromdirection = ganttConfigInfo.getActivityPropertyInfo("startTime").getTextDirection();
				String todirection = ganttConfigInfo.getActivityPropertyInfo("endTime").getTextDirection();
				String nameDir = ganttConfigInfo.getActivityPropertyInfo("name").getTextDirection();
				
				latestStart = skdu.enforceBidiDirection(latestStart,fromdirection);
				latestFinish = skdu.enforceBidiDirection(latestFinish,todirection);
				start = skdu.enforceBidiDirection(start, fromdirection);
				end = skdu.enforceBidiDirection(end, todirection);
				name = skdu.enforceBidiDirection(name, nameDir);
				
				String instDir = skdu.getApplet().getSKDUserLocaleData().getInstanceTextDirection();
				if(instDir!=null){
					cpmcritical = skdu.enforceBidiDirection(cpmcritical,instDir);
					cpmfloatStr = skdu.enforceBidiDirection(cpmfloatStr,instDir);				
					durationTxt = skdu.enforceBidiDirection(durationTxt, instDir);
				}
			}
			

			// Mirrored tooltips are right-aligned. With bidirectional support on they show "title
			// :value" using the direction-adjusted name; otherwise they put the value before its
			// title and use the raw name.
			if(skdu.isGUIMirrored()){
				if(latestStartDate == null && latestFinishDate == null){
					if(skdu.isBIDIEnabled()){
						tipText = "<p style='text-align:right'>"+name+"<br>"+
						durationTitle+" :"+durationTxt+"<br>"+
						startTitle+" :"+start+"<br>"+
						endTitle+" :"+end+"</p>";
					}else{
						tipText = "<p align=\"right\">"+tipText+"<br>"+
						durationTxt+" :"+durationTitle+"<br>"+
						start+" :"+startTitle+"<br>"+
						end+" :"+endTitle+"</p>";
					}
				}else{
					if(skdu.isBIDIEnabled()){
						tipText = "<p style='text-align:right'>"+name+"<br>"+
						criticalTitle+" :"+cpmcritical+"<br>"+
						floatTitle+" :"+cpmfloatStr+"<br>"+
						latestStartTitle+" :"+latestStart+"<br>"+
						latestFinishTitle+" :"+latestFinish+"<br>"+
						durationTitle+" :"+durationTxt+"<br>"+
						startTitle+" :"+start+"<br>"+
						endTitle+" :"+end+"</p>";
					}else{
						tipText = "<p align=\"right\">"+tipText+"<br>"+
						cpmcritical+" :"+criticalTitle+"<br>"+
						cpmfloatStr+" :"+floatTitle+"<br>"+		
						latestStart+" :"+latestStartTitle+"<br>"+
						latestFinish+" :"+latestFinishTitle+"<br>"+
						durationTxt+" :"+durationTitle+"<br>"+
						start+" :"+startTitle+"<br>"+
						end+" :"+endTitle+"</p>";
					}
				}
				
			}else{
				// Non-mirrored tooltips are plain left-to-right "title: value" lines under the
				// name.
				if(latestStartDate == null && latestFinishDate == null){
					tipText = tipText+"<br>"+
						durationTitle+" :"+durationTxt+"<br>"+
						startTitle+": "+start+"<br>"+
						endTitle+": "+end;
				}else{
					tipText = tipText+"<br>"+
						criticalTitle+": "+cpmcritical+"<br>"+
						floatTitle+": "+cpmfloatStr+"<br>"+		
						latestStartTitle+": "+latestStart+"<br>"+
						latestFinishTitle+": "+latestFinish+"<br>"+
						durationTitle+" :"+durationTxt+"<br>"+
						startTitle+": "+start+"<br>"+
						endTitle+": "+end;
				}
			}
			
			// Extension text is appended in iterator order, each on a new line. Null or
			// whitespace-only results are skipped so no empty lines appear.
			SKDViewerAppletExtensionManager extMgr = SKDViewerAppletExtensionManager.getSKDViewerAppletExtensionManager();
			Iterator<SKDActivityBar> activityBarIterator = extMgr.getActivityBarRenderers();
			while(activityBarIterator.hasNext()){
				SKDActivityBar skdActivityBar = activityBarIterator.next();
				String extTipText = skdActivityBar.getToolTipCenterText(this, ag, p, t);
				if((extTipText != null)&&(extTipText.trim().length()>0))
					tipText += "<br>"+extTipText;
			}
			
			// Wrapping the whole text in a single HTML element lets the <br> and <p> markup above
			// render as one formatted tooltip.
			tipText = "<HTML>"+tipText+"</HTML>";
		    return tipText;
		}
		
		
		/**
		 * Tooltip for the bar's start edge: the name and the formatted start date only, laid out
		 * with the same mirrored and bidirectional rules as the center tooltip, followed by any
		 * non-blank extension start text.
		 */
		public String getToolTipStartText( IlvActivityGraphic ag, IlvPoint p, IlvTransformer t )
		{
		    // Return the tip
			IlvActivity activity = ag.getActivity();
			IlvGeneralActivity gActivity = (IlvGeneralActivity)activity;

			// Fetches the same singleton utility as the field.
			SKDUtility skdu = SKDUtility.getSKDUtility();
			IGanttConfigInfo ganttConfigInfo = skdu.getGanttConfigInfo();
			String tipText = gActivity.getName();
			String startTitle = ganttConfigInfo.getActivityPropertyInfo("startTime").getTitle();
			Date startTime = (Date)gActivity.getProperty("startTime");
			String start = skdu.getSKDFormat().dateTimeToDisplayString(startTime, skdu.getUserLocale(), skdu.getUserTimeZone());
			
			String name = gActivity.getName();
			
			if(skdu.isBIDIEnabled())
			{
				String fromdirection = ganttConfigInfo.getActivityPropertyInfo("startTime").getTextDirection();
				String nameDir = ganttConfigInfo.getActivityPropertyInfo("name").getTextDirection();
				start = skdu.enforceBidiDirection(start, fromdirection);				
				name = skdu.enforceBidiDirection(name, nameDir);
			}


			// The non-bidirectional mirrored form puts the value before its title and uses the raw
			// name rather than the direction-adjusted one.
			if(skdu.isGUIMirrored()){
				if(skdu.isBIDIEnabled()){
					tipText = "<p style='text-align:right'>"+name+"<br>"+
					startTitle+" :"+start+
					"</p>";
				}
				else{
					tipText = "<p align=\"right\">"+tipText+"<br>"+
					start+" :"+startTitle+
					"</p>";
				}
			}else{
				tipText = tipText+"<br>"+
				startTitle+": "+start;
			}
			// Calls getToolTipStartText on each extension, so extensions can add text specific to
			// the start edge.
			SKDViewerAppletExtensionManager extMgr = SKDViewerAppletExtensionManager.getSKDViewerAppletExtensionManager();
			Iterator<SKDActivityBar> activityBarIterator = extMgr.getActivityBarRenderers();
			while(activityBarIterator.hasNext()){
				SKDActivityBar skdActivityBar = activityBarIterator.next();
				String extTipText = skdActivityBar.getToolTipStartText(this, ag, p, t);
				if((extTipText != null)&&(extTipText.trim().length()>0))
					tipText += "<br>"+extTipText;
			}
			
			tipText = "<HTML>"+tipText+"</HTML>";
			
		    return tipText;
		}

		/**
		 * Tooltip for the bar's end edge, mirroring the start tooltip but using the endTime title,
		 * date and text direction.
		 */
		public String getToolTipEndText( IlvActivityGraphic ag, IlvPoint p, IlvTransformer t )
		{
		    // Return the tip
			IlvActivity activity = ag.getActivity();
			IlvGeneralActivity gActivity = (IlvGeneralActivity)activity;

			SKDUtility skdu = SKDUtility.getSKDUtility();
			IGanttConfigInfo ganttConfigInfo = skdu.getGanttConfigInfo();
			String tipText = gActivity.getName();
			String endTitle = ganttConfigInfo.getActivityPropertyInfo("endTime").getTitle();
			Date endTime = (Date)gActivity.getProperty("endTime");
			String end = skdu.getSKDFormat().dateTimeToDisplayString(endTime, skdu.getUserLocale(), skdu.getUserTimeZone());

			String name = gActivity.getName();
			
			if(skdu.isBIDIEnabled())
			{
				String todirection = ganttConfigInfo.getActivityPropertyInfo("endTime").getTextDirection();
				String nameDir = ganttConfigInfo.getActivityPropertyInfo("name").getTextDirection();
				end = skdu.enforceBidiDirection(end, todirection);				
				name = skdu.enforceBidiDirection(name, nameDir);				
			}
			
			// The layout choice matches the start tooltip: bidirectional mirrored shows "title
			// :value", non-bidirectional mirrored shows "value :title", and unmirrored shows
			// "title: value".
			if(skdu.isGUIMirrored()){
				if(skdu.isBIDIEnabled()){
					tipText = "<p style='text-align:right'>"+name+"<br>"+
					endTitle+" :"+end+
					"</p>";
				}
				else{
					tipText = "<p align=\"right\">"+tipText+"<br>"+
					end+" :"+endTitle+
					"</p>";
				}
			}else{
			tipText = tipText+"<br>"+
				endTitle+": "+end;
			}
			// Collects each extension's end-edge text, skipping null or blank results.
			SKDViewerAppletExtensionManager extMgr = SKDViewerAppletExtensionManager.getSKDViewerAppletExtensionManager();
			Iterator<SKDActivityBar> activityBarIterator = extMgr.getActivityBarRenderers();
			while(activityBarIterator.hasNext()){
				SKDActivityBar skdActivityBar = activityBarIterator.next();
				String extTipText = skdActivityBar.getToolTipEndText(this, ag, p, t);
				if((extTipText != null)&&(extTipText.trim().length()>0))
					tipText += "<br>"+extTipText;
			}

			tipText = "<HTML>"+tipText+"</HTML>";

		    return tipText;
		}
	}
}
