/*
 * Draws a Gantt summary activity as three parts: a main bar, a symbol at the start date and a
 * symbol at the end date, each with its own HTML tooltip and colours. The outer constructor builds
 * one summary object, plugs the three inner renderers into it and adds it as its child renderer.
 * Each inner renderer reads activity properties (name, startTime, endTime, _DATAGROUPNAME,
 * _OBJECTNAME and the _CPM values) from the general activity. It gets formatting, locale, time
 * zone, messages, bidi settings and viewer colours from the shared SKDUtility instance. Colour
 * keys are built from the lowercased data group name, with "workorder" used when the activity has
 * none, and are applied just before each draw.
 */
package com.ibm.tivoli.maximo.skd.applet.graphic.renderer;

import com.ibm.tivoli.maximo.skd.applet.util.SKDActivityDuration;
import com.ibm.tivoli.maximo.skd.applet.util.SKDUtility;
import com.ibm.tivoli.maximo.skd.model.IGanttConfigInfo;

import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.graphic.IlvActivityGraphic;
import ilog.views.gantt.graphic.renderer.IlvActivityBar;
import ilog.views.gantt.graphic.renderer.IlvActivityCompositeRenderer;
import ilog.views.gantt.graphic.renderer.IlvActivitySummary;
import ilog.views.gantt.graphic.renderer.IlvActivitySymbol;
import ilog.views.gantt.model.general.IlvGeneralActivity;

import java.awt.Graphics;
import java.util.Date;

public class CustomSummaryRenderer extends IlvActivityCompositeRenderer {

	/**
	 * Built once by initializeSummary during construction; it is the only renderer this composite
	 * adds.
	 */
	IlvActivitySummary summary;

	public CustomSummaryRenderer() {
		super();

		// Initialize custom summary
		initializeSummary();
	}

	/**
	 * Initialize the appearance of the summary: a custom main bar plus
	 * start and end symbols.
	 */
	protected void initializeSummary() {
		// The summary combines a main bar with start and end symbols; each slot gets its own
		// composite so that part's colours and tooltips can be set separately.
		summary = new IlvActivitySummary();

		CustomSummaryMainRenderer main = new CustomSummaryMainRenderer();
		summary.setMainBar(main);
		summary.setStartSymbol(new CustomSummaryStartRenderer());
		summary.setEndSymbol(new CustomSummaryEndRenderer());

		// Without this call the summary is built but never drawn, because the composite only
		// paints the renderers added to it.
		this.addRenderer(summary);
	}

	/**
	 * Wraps a single MyActivityBar, which supplies the bar's colours and its center, start and end
	 * tooltips.
	 */
	class CustomSummaryMainRenderer extends IlvActivityCompositeRenderer {
		
		/**
		 * Read by draw for colour lookups; the tooltip methods fetch their own local SKDUtility
		 * instance instead.
		 */
		SKDUtility skdu = SKDUtility.getSKDUtility();
		
		public CustomSummaryMainRenderer() {
			IlvActivityBar mainBar = new MyActivityBar();        
		    
			this.addRenderer(mainBar);        
		}

		class MyActivityBar extends IlvActivityBar {

			/**
			 * Builds the tooltip for the middle of the bar. It formats dates, duration and CPM
			 * values, applies bidi direction when enabled, then picks one of six HTML layouts:
			 * with or without the CPM block, times mirrored with bidi, mirrored without bidi, or
			 * unmirrored.
			 */
			public String getToolTipCenterText(IlvActivityGraphic ag, IlvPoint p,
					IlvTransformer t) {
				// Get the IlvActivity object drawn by the supplied graphic object
				IlvActivity activity = ag.getActivity();

				// The cast assumes every summary activity is an IlvGeneralActivity, since all
				// values below come from its named properties.
				IlvGeneralActivity gActivity = (IlvGeneralActivity)activity;
				
				// Either of these being "PM", together with differing server and user time zones,
				// selects the first formatting branch below.
				Object objectName = gActivity.getProperty("_OBJECTNAME");
				Object grpName = gActivity.getProperty("_DATAGROUPNAME");
				SKDUtility skdu = SKDUtility.getSKDUtility();
				IGanttConfigInfo ganttConfigInfo = skdu.getGanttConfigInfo();
				String tipText = gActivity.getName();			
				// The result of getActivityPropertyInfo is used directly, so the Gantt
				// configuration must define startTime and endTime entries.
				String startTitle = ganttConfigInfo.getActivityPropertyInfo("startTime").getTitle();
				String endTitle = ganttConfigInfo.getActivityPropertyInfo("endTime").getTitle();

				// Get start and end dates of activity and format accordingly
				Date startTime = (Date)gActivity.getProperty("startTime");
				Date endTime = (Date)gActivity.getProperty("endTime");			
				String start = "";
				String end = "";
				
				// Both branches format with the user's locale and time zone, so the date text
				// comes from the same inputs whichever branch runs.
				if ((SKDUtility.getSKDUtility()
						.areServerAndUserTZDifferent()) && ((objectName != null && objectName.equals("PM")) 
								|| (grpName != null && grpName.equals("PM")))) {
					start = skdu.getSKDFormat().dateTimeToDisplayString(
							startTime, skdu.getUserLocale(),
							skdu.getUserTimeZone());
					end = skdu.getSKDFormat().dateTimeToDisplayString(endTime,
							skdu.getUserLocale(), skdu.getUserTimeZone());
				} else {
				start = skdu.getSKDFormat().dateTimeToDisplayString(startTime, skdu.getUserLocale(), skdu.getUserTimeZone());
				end = skdu.getSKDFormat().dateTimeToDisplayString(endTime, skdu.getUserLocale(), skdu.getUserTimeZone());
				}

				// If durationBetweenTwoDates throws, for example on a missing date, the exception
				// is dropped and the tooltip shows the duration text for 0.0.
				double durationInDouble = 0.0;
				try {					
					durationInDouble = SKDActivityDuration
							.getSKDActivityDuration().durationBetweenTwoDates(
									startTime, endTime, skdu.getSKDFormat(),
									skdu.getUserLocale());
				} catch (Exception e) {
				}
				String durationTitle = skdu.getMessage("duration");
				String durationTxt = skdu.getSKDFormat().doubleToDuration(	
						durationInDouble);
				
				// CPM related attributes
				Date latestStartDate = (Date) gActivity
						.getProperty("_CPMLATESTART");
				Date latestFinishDate = (Date) gActivity
						.getProperty("_CPMLATEFINISH");
				IlvDuration cpmfloat = (IlvDuration) gActivity
						.getProperty("_CPMFLOAT");
				Boolean bCritical = (Boolean) gActivity
						.getProperty("_CPMCRITICAL");
				// A null _CPMFLOAT or a failed conversion leaves 0.0, so cpmfloatStr below always
				// holds a formatted value.
				double cpmfloatdouble = 0.0;
				try {
					if (cpmfloat != null) {
						cpmfloatdouble = skdu.IlvDurationToDouble(cpmfloat);
					}
				} catch (Exception e) {
				}
				// These stay null when the matching CPM date is absent. The CPM layout runs when
				// at least one is present, and string concatenation then prints a missing one as
				// "null".
				String latestStart = null;
				String latestFinish = null;
				boolean isCritical = false;
				String cpmfloatStr = skdu.getSKDFormat().doubleToDuration(
						cpmfloatdouble);
				if (latestStartDate != null) {
					latestStart = skdu.getSKDFormat().dateTimeToDisplayString(
							latestStartDate, skdu.getUserLocale(),
							skdu.getUserTimeZone());
				}
				if (latestFinishDate != null) {
					latestFinish = skdu.getSKDFormat().dateTimeToDisplayString(
							latestFinishDate, skdu.getUserLocale(),
							skdu.getUserTimeZone());
				}
				// A missing _CPMCRITICAL counts as not critical.
				if (bCritical != null) {
					isCritical = bCritical.booleanValue();
				}
				String cpmcritical = skdu.getSKDFormat().booleanToString(
						isCritical, skdu.getUserLocale());
				String latestStartTitle = skdu
						.getMessage("lateststart");
				String latestFinishTitle = skdu
						.getMessage("latestfinish");
				String floatTitle = skdu.getMessage("float");
				String criticalTitle = skdu.getMessage("critical");
				String name = gActivity.getName();
				// With bidi on, each value is wrapped with the text direction of its property.
				// Latest start follows the startTime direction and latest finish the endTime
				// direction.
				if (skdu.isBIDIEnabled()) {
					String fromdirection = ganttConfigInfo
							.getActivityPropertyInfo("startTime")
							.getTextDirection();
					String todirection = ganttConfigInfo
							.getActivityPropertyInfo("endTime")
							.getTextDirection();
					String nameDir = ganttConfigInfo.getActivityPropertyInfo(
							"name").getTextDirection();
					latestStart = skdu.enforceBidiDirection(latestStart,
							fromdirection);
					latestFinish = skdu.enforceBidiDirection(latestFinish,
							todirection);
					start = skdu.enforceBidiDirection(start, fromdirection);
					end = skdu.enforceBidiDirection(end, todirection);
					name = skdu.enforceBidiDirection(name, nameDir);
					
					// Duration, float and critical text have no property of their own, so they use
					// the instance direction and are left as they are when none is set.
					String instDir = skdu.getApplet().getSKDUserLocaleData().getInstanceTextDirection();
					if (instDir != null) {
						cpmcritical = skdu.enforceBidiDirection(cpmcritical, instDir);
						cpmfloatStr = skdu.enforceBidiDirection(cpmfloatStr, instDir);
						durationTxt = skdu.enforceBidiDirection(durationTxt, instDir);					
					}
				}
				// With no CPM dates, the short layout lists only name, duration, start and end.
				if ((latestStartDate == null) && (latestFinishDate == null)) {
					// Mirrored GUI: with bidi, values stay "title :value" inside a CSS
					// right-aligned paragraph using the direction-wrapped name. Without bidi, each
					// line is flipped to "value :title" and the plain name is used.
					if (skdu.isGUIMirrored()) {
						
						if (skdu.isBIDIEnabled()) {
							tipText = "<HTML>"
									+ "<p style='text-align:right'>" + name + "<br>" +  durationTitle
									+ " :" + durationTxt + "<br>" + startTitle + " :" + start
									+ "<br>" + endTitle + " :"
									+ end + "</p>"
									+ "</HTML>";
						} else {
							tipText = "<HTML>"
								+ "<p align=\"right\">"
								+ tipText + "<br>" + durationTxt + " :" + durationTitle
								+ "<br>" + start + " :" + startTitle
								+ "<br>" + end + " :" + endTitle
								+ "</p>"
								+ "</HTML>";
						}
					} else {
						tipText = "<HTML>"
								+ tipText
								+ "<br>"
								+ durationTitle + " :" + durationTxt
								+ "<br>" + startTitle + ": " + start
								+ "<br>" + endTitle + ": " + end
								+ "</HTML>";
					}

					return tipText;
				} else {
					// CPM layout: critical, float, latest start and latest finish come before
					// duration, start and end, in the same mirrored and unmirrored forms as the
					// short layout.
					if (skdu.isGUIMirrored()) {
						if (skdu.isBIDIEnabled()) {
							tipText = "<HTML>"
									+ "<p style='text-align:right'>" + name
									+ "<br>" + criticalTitle + " :" + cpmcritical
									+ "<br>" + floatTitle + " :" + cpmfloatStr
									+ "<br>" + latestStartTitle + " :" + latestStart
									+ "<br>" + latestFinishTitle + " :" + latestFinish
									+ "<br>" + durationTitle + " :" + durationTxt
									+ "<br>" + startTitle + " :" + start
									+ "<br>" + endTitle + " :" + end
									+ "</p>"
									+ "</HTML>";
						} else {
							tipText = "<HTML>"
									+ "<p align=\"right\">"
									+ tipText
									+ "<br>" + cpmcritical
									+ " :" + criticalTitle
									+ "<br>" + cpmfloatStr
									+ " :" + floatTitle
									+ "<br>" + latestStart
									+ " :" + latestStartTitle
									+ "<br>" + latestFinish
									+ " :" + latestFinishTitle
									+ "<br>" + durationTxt
									+ " :" + durationTitle
									+ "<br>" + start + " :" + startTitle
									+ "<br>" + end + " :" + endTitle
									+ "</p>" + "</HTML>";
						}

					} else {
						tipText = "<HTML>"
								+ tipText
								+ "<br>"
								+ criticalTitle
								+ ": "
								+ cpmcritical
								+ "<br>"
								+ floatTitle
								+ ": "
								+ cpmfloatStr
								+ "<br>"
								+ latestStartTitle
								+ ": "
								+ latestStart
								+ "<br>"
								+ latestFinishTitle
								+ ": "
								+ latestFinish
								+ "<br>"
								+ durationTitle
								+ " :"
								+ durationTxt
								+ "<br>"
								+ startTitle
								+ ": "
								+ start + "<br>" + endTitle + ": " + end
								+ "</HTML>";
					}

					return tipText;
				}
			}
			/**
			 * Sets colours from viewer properties on every draw, before delegating, so each
			 * activity is painted with its own data group's colours. For example, group "PM" reads
			 * "pm.summary.background" and "pm.summary.foreground".
			 */
			public void draw(Graphics g, IlvActivityGraphic ag, IlvTransformer t){
				IlvActivity activity = ag.getActivity();
				IlvGeneralActivity gActivity = (IlvGeneralActivity) activity;
				
				String datagroupname = (String)gActivity.getProperty("_DATAGROUPNAME");
				if (datagroupname == null) {
					datagroupname = "workorder";
				} else {
					datagroupname = datagroupname.toLowerCase();
				}
				
				// The second argument is the default when the background key is not configured;
				// decodeColor turns the resulting string into the colour.
				this.setBackground(skdu.decodeColor(skdu.getViewerProperty(datagroupname + ".summary.background", "cccc99")));
				
				// The foreground falls back in two steps. The empty string means the summary key
				// is not set, so the group's general foreground key is tried next, and "000000" is
				// used if that is missing too.
				String fgColor = skdu.getViewerProperty(datagroupname + ".summary.foreground", "");
				if (fgColor.equals(""))
					fgColor = skdu.getViewerProperty(datagroupname + ".foreground", "000000");
				this.setForeground(skdu.decodeColor(fgColor));
				
				// Runs after the setters because the bar paints with whatever colours are set on
				// this renderer at that moment.
				super.draw(g, ag, t);
			}

			/**
			 * Tooltip for the bar's start end: name plus formatted start date. Only the plain-name
			 * layouts pass the name through removeMarkers; the bidi mirrored layout uses the raw
			 * name.
			 */
			public String getToolTipStartText(IlvActivityGraphic ag, IlvPoint p,
					IlvTransformer t) {
				// Get the IlvActivity object drawn by the supplied graphic object
				IlvActivity activity = ag.getActivity();

				IlvGeneralActivity gActivity = (IlvGeneralActivity)activity;
				
				Object objectName = gActivity.getProperty("_OBJECTNAME");

				SKDUtility skdu = SKDUtility.getSKDUtility();
				
				IGanttConfigInfo ganttConfigInfo = skdu.getGanttConfigInfo();

				// This marker-stripped name is used only in the mirrored non-bidi and unmirrored
				// layouts below.
				String tipText = SKDUtility.removeMarkers(gActivity.getName());			
				String startTitle = ganttConfigInfo.getActivityPropertyInfo("startTime").getTitle();

				// Get start date of activity and format accordingly
				Date startTime = (Date)gActivity.getProperty("startTime");			
				String start = "";
				Object grpName = gActivity.getProperty("_DATAGROUPNAME");
				// The "PM" and time-zone test matches the center tooltip; both branches format the
				// start date the same way.
				if ((SKDUtility.getSKDUtility()
						.areServerAndUserTZDifferent()) && ((objectName != null && objectName.equals("PM")) 
								|| (grpName != null && grpName.equals("PM")))) {
					start = skdu.getSKDFormat().dateTimeToDisplayString(
							startTime, skdu.getUserLocale(),
							skdu.getUserTimeZone());
				} else {
				start = skdu.getSKDFormat().dateTimeToDisplayString(startTime, skdu.getUserLocale(), skdu.getUserTimeZone());
				}

				String name = gActivity.getName();
				if (skdu.isBIDIEnabled()) {
					String fromdirection = ganttConfigInfo.getActivityPropertyInfo("startTime").getTextDirection();
					String nameDir = ganttConfigInfo.getActivityPropertyInfo("name").getTextDirection();
					start = skdu.enforceBidiDirection(start, fromdirection);
					name = skdu.enforceBidiDirection(name, nameDir);
				}

				// The three layouts follow the same pattern as the center tooltip: CSS right
				// alignment for bidi, flipped "value :title" without bidi, otherwise "title:
				// value".
				if (skdu.isGUIMirrored()) {
					if(skdu.isBIDIEnabled()) {
					tipText = "<HTML>" + "<p style='text-align:right'>" + name + "<br>" + startTitle + " :" + start + "</p>" + "</HTML>";
					} else 
					{
						tipText = "<HTML>" + "<p align=\"right\">"
						+ tipText + "<br>";
						
						tipText += start + " :" + startTitle
						+ "</p>"
						+ "</HTML>";
					}
				} else {
					tipText = "<HTML>" + tipText + "<br>" + startTitle + ": " + start + "</HTML>";
				}
				return tipText;
			}

			/**
			 * End counterpart of getToolTipStartText, showing the end date. Here the name is used
			 * as stored, with no removeMarkers call.
			 */
			public String getToolTipEndText(IlvActivityGraphic ag, IlvPoint p,
					IlvTransformer t) {
				// Get the IlvActivity object drawn by the supplied graphic object
				IlvActivity activity = ag.getActivity();

				IlvGeneralActivity gActivity = (IlvGeneralActivity)activity;
				
				Object objectName = gActivity.getProperty("_OBJECTNAME");

				SKDUtility skdu = SKDUtility.getSKDUtility();
				
				IGanttConfigInfo ganttConfigInfo = skdu.getGanttConfigInfo();

				String tipText = gActivity.getName();			
				String endTitle = ganttConfigInfo.getActivityPropertyInfo("endTime").getTitle();

				// Get end date of activity and format accordingly
				Date endTime = (Date)gActivity.getProperty("endTime");			
				String end = "";
				Object grpName = gActivity.getProperty("_DATAGROUPNAME");
				if ((SKDUtility.getSKDUtility()
						.areServerAndUserTZDifferent()) && ((objectName != null && objectName.equals("PM")) 
								|| (grpName != null && grpName.equals("PM")))) {
					end = skdu.getSKDFormat().dateTimeToDisplayString(endTime,
							skdu.getUserLocale(), skdu.getUserTimeZone());
				} else {
					end = skdu.getSKDFormat().dateTimeToDisplayString(endTime, skdu.getUserLocale(), skdu.getUserTimeZone());
				}

				String name = gActivity.getName();
				if (skdu.isBIDIEnabled()) {
					String todirection = ganttConfigInfo.getActivityPropertyInfo("endTime").getTextDirection();
					String nameDir = ganttConfigInfo.getActivityPropertyInfo("name").getTextDirection();
					end = skdu.enforceBidiDirection(end, todirection);
					name = skdu.enforceBidiDirection(name, nameDir);
				}

				if (skdu.isGUIMirrored()) {
					if(skdu.isBIDIEnabled()) {
						tipText = "<HTML>" + "<p style='text-align:right'>" + name + "<br>" + endTitle + " :" + end + "</p>" + "</HTML>";
					} else 
					{
						tipText = "<HTML>" + "<p align=\"right\">"
						+ tipText + "<br>";
						
						tipText += end + " :" + endTitle
						+ "</p>"
						+ "</HTML>";
					}
				} else {
					tipText = "<HTML>" + tipText + "<br>" + endTitle + ": " + end + "</HTML>";
				}
				return tipText;
			}

		}

	}


	/**
	 * Composite holding one symbol drawn at the summary's start date, with its own colour key and
	 * tooltip.
	 */
	class CustomSummaryStartRenderer extends IlvActivityCompositeRenderer {
		
		IlvActivitySymbol summaryStart;
		SKDUtility skdu = SKDUtility.getSKDUtility();
		
		public CustomSummaryStartRenderer() {
			// Initialize Start Line Renderer
			initializeSummaryStart();
		}

		protected void initializeSummaryStart() {
			// The anonymous subclass replaces the symbol's tooltip and its draw, which sets up
			// shape, colour and time properties.
			summaryStart = new IlvActivitySymbol(){
			
		      // Same content and layout rules as the bar's start tooltip, except that the name in
		      // the non-bidi layouts keeps any markers.
		      public String getToolTipText(IlvActivityGraphic ag, IlvPoint p, IlvTransformer t) {
		           // Get the IlvActivity object drawn by the supplied graphic object
		           IlvActivity activity = ag.getActivity();

		           IlvGeneralActivity gActivity = (IlvGeneralActivity)activity;

		           Object objectName = gActivity.getProperty("_OBJECTNAME");

		           SKDUtility skdu = SKDUtility.getSKDUtility();
		           
		           IGanttConfigInfo ganttConfigInfo = skdu.getGanttConfigInfo();

		           String tipText = gActivity.getName();			
		           String startTitle = ganttConfigInfo
						.getActivityPropertyInfo("startTime").getTitle();

		        // Get start date of activity and format accordingly
		           Date startTime = (Date)gActivity.getProperty("startTime");			
		           String start = "";
		           Object grpName = gActivity.getProperty("_DATAGROUPNAME");
					if ((SKDUtility.getSKDUtility()
							.areServerAndUserTZDifferent()) && ((objectName != null && objectName.equals("PM")) 
									|| (grpName != null && grpName.equals("PM")))) {
						start = skdu.getSKDFormat().dateTimeToDisplayString(
								startTime, skdu.getUserLocale(),
								skdu.getUserTimeZone());
					} else {
					start = skdu.getSKDFormat().dateTimeToDisplayString(startTime, skdu.getUserLocale(), skdu.getUserTimeZone());
					}
		           String name = gActivity.getName();
		           if (skdu.isBIDIEnabled()) {
		        	   String fromdirection = ganttConfigInfo
							.getActivityPropertyInfo("startTime")
							.getTextDirection();
		        	   String nameDir = ganttConfigInfo.getActivityPropertyInfo("name").getTextDirection();
		        	   start = skdu.enforceBidiDirection(start, fromdirection);
		        	   name = skdu.enforceBidiDirection(name, nameDir);
		           }
		           
		           if (skdu.isGUIMirrored()) {
		        	   if(skdu.isBIDIEnabled()) {
		        		   tipText = "<HTML>" + "<p style='text-align:right'>" + name + "<br>" + startTitle + " :" + start + "</p>" + "</HTML>";
		        	   } else 
		        	   {
		        		   tipText = "<HTML>" + "<p align=\"right\">"
		        		   + tipText + "<br>";

		        		   tipText += start + " :" + startTitle
		        		   + "</p>"
		        		   + "</HTML>";
		        	   }
		           } else {
		        	   tipText = "<HTML>" + tipText + "<br>" + startTitle + ": " + start + "</HTML>";
		           }
		           return tipText;
		      }
		      
				// Reconfigures the symbol on every draw, so each activity's group decides its
				// colour.
				public void draw(Graphics g, IlvActivityGraphic ag, IlvTransformer t){
					IlvActivity activity = ag.getActivity();
					IlvGeneralActivity gActivity = (IlvGeneralActivity) activity;
					
					// The same group-name rule as the bar: null becomes "workorder" and anything
					// else is lowercased before it is used in a property key.
					String datagroupname = (String)gActivity.getProperty("_DATAGROUPNAME");
					if (datagroupname == null) {
						datagroupname = "workorder";
					} else {
						datagroupname = datagroupname.toLowerCase();
					}	
					
					this.setShape(0);
					// Reads "<group>.summary.start", falling back to "000000" when that key is not
					// configured.
					this.setForeground(skdu.decodeColor(skdu.getViewerProperty(datagroupname + ".summary.start", "000000")));
					// Both time properties read startTime, so the symbol is placed by the
					// activity's start date alone and does not span the bar.
					this.setStartTimeProperty("startTime");
					this.setEndTimeProperty("startTime");
					
					// Runs after the setters so the symbol is drawn with the shape, colour and
					// times just set.
					super.draw(g, ag, t);				
					
				}
			};

			// Adding the symbol is what makes the summary's start slot paint anything.
			this.addRenderer(summaryStart);
		}		

	}

	/**
	 * Mirror of the start renderer: one symbol at the summary's end date, with its own colour key
	 * and tooltip.
	 */
	class CustomSummaryEndRenderer extends IlvActivityCompositeRenderer {
		SKDUtility skdu = SKDUtility.getSKDUtility();
		IlvActivitySymbol summaryEnd;
		
		public CustomSummaryEndRenderer() {
			// Initialize End Line Renderer
			initializeSummaryEnd();
		}

		protected void initializeSummaryEnd() {
			// Overrides tooltip and draw on an anonymous symbol, in the same way as the start
			// renderer.
			summaryEnd = new IlvActivitySymbol(){
				
			      // Name and formatted end date in the same three layouts as the other tooltips;
			      // the name is not stripped of markers.
			      public String getToolTipText(IlvActivityGraphic ag, IlvPoint p, IlvTransformer t) {
			           // Get the IlvActivity object drawn by the supplied graphic object
			           IlvActivity activity = ag.getActivity();

			           IlvGeneralActivity gActivity = (IlvGeneralActivity)activity;

			           Object objectName = gActivity.getProperty("_OBJECTNAME");

			           SKDUtility skdu = SKDUtility.getSKDUtility();
			           
			           IGanttConfigInfo ganttConfigInfo = skdu.getGanttConfigInfo();

			           String tipText = gActivity.getName();			
			           String endTitle = ganttConfigInfo
							.getActivityPropertyInfo("endTime").getTitle();

			        // Get end date of activity and format accordingly
			           Date endTime = (Date)gActivity.getProperty("endTime");			
			           String end = "";
			           Object grpName = gActivity.getProperty("_DATAGROUPNAME");
						if ((SKDUtility.getSKDUtility()
								.areServerAndUserTZDifferent()) && ((objectName != null && objectName.equals("PM")) 
										|| (grpName != null && grpName.equals("PM")))) {
							end = skdu.getSKDFormat().dateTimeToDisplayString(endTime,
									skdu.getUserLocale(), skdu.getUserTimeZone());
						} else {
						end = skdu.getSKDFormat().dateTimeToDisplayString(endTime, skdu.getUserLocale(), skdu.getUserTimeZone());
						}

			           String name = gActivity.getName();
			           if (skdu.isBIDIEnabled()) {
			        	   String todirection = ganttConfigInfo.getActivityPropertyInfo("endTime").getTextDirection();
			        	   String nameDir = ganttConfigInfo.getActivityPropertyInfo("name").getTextDirection();
			        	   end = skdu.enforceBidiDirection(end, todirection);
			        	   name = skdu.enforceBidiDirection(name, nameDir);
			           }

			           if (skdu.isGUIMirrored()) {
			        	   if(skdu.isBIDIEnabled()) {
			        		   tipText = "<HTML>" + "<p style='text-align:right'>" + name + "<br>" + endTitle + " :" + end + "</p>" + "</HTML>";
			        	   } else 
			        	   {
			        		   tipText = "<HTML>" + "<p align=\"right\">"
			        		   + tipText + "<br>";

			        		   tipText += end + " :" + endTitle
			        		   + "</p>"
			        		   + "</HTML>";
			        	   }

			           } else {
			        	   tipText = "<HTML>" + tipText + "<br>" + endTitle + ": " + end + "</HTML>";
			           }
			           return tipText;
			      }
			      
					public void draw(Graphics g, IlvActivityGraphic ag, IlvTransformer t){
						IlvActivity activity = ag.getActivity();
						IlvGeneralActivity gActivity = (IlvGeneralActivity) activity;
						
						// A missing group name falls back to "workorder", so activities without
						// one use that group's colour keys.
						String datagroupname = (String)gActivity.getProperty("_DATAGROUPNAME");
						if (datagroupname == null) {
							datagroupname = "workorder";
						} else {
							datagroupname = datagroupname.toLowerCase();
						}
						
						this.setShape(0);
						// Reads "<group>.summary.end", with "000000" as the fallback string.
						this.setForeground(skdu.decodeColor(skdu.getViewerProperty(datagroupname + ".summary.end", "000000")));
						// Both time properties read endTime, so the symbol is positioned by the
						// end date only.
						this.setStartTimeProperty("endTime");
						this.setEndTimeProperty("endTime");
						
						super.draw(g, ag, t);				
						
					}
				};

				// Without this call the end slot of the summary would stay empty.
				this.addRenderer(summaryEnd);
		}
	}

}
