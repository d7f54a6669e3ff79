package com.ibm.tivoli.maximo.skd.applet.ext;

import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.gantt.graphic.IlvActivityGraphic;
import ilog.views.gantt.graphic.renderer.IlvActivityBar;

import java.awt.Graphics;

/**
 * An extension of the activity bar: it may change the bar before the bar is painted, and add a line to
 * each of its tooltips (null or blank adds none).
 */
public interface SKDActivityBar {

	void draw(IlvActivityBar bar, Graphics dst, IlvActivityGraphic ag, IlvTransformer t);

	String getToolTipCenterText(IlvActivityBar bar, IlvActivityGraphic ag, IlvPoint p, IlvTransformer t);

	String getToolTipStartText(IlvActivityBar bar, IlvActivityGraphic ag, IlvPoint p, IlvTransformer t);

	String getToolTipEndText(IlvActivityBar bar, IlvActivityGraphic ag, IlvPoint p, IlvTransformer t);
}
