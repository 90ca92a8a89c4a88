/*
 * One context-menu entry: icon glyph, label, font, four colours and the action code that the click
 * handler switches on.
 */
package com.melsatro.calc1.main;

/**
 * One entry of the row context menu. An action of 0 greys the entry out and does nothing.
 */
public class Item {

	public String icon;
	public String label;
	/**
	 * Debut's menu dispatches 1 to open, 2 to export and 3 to delete.
	 */
	public int action;
	public String font;
	public int iconColor;
	public int iconBackground;
	public int labelColor;
	public int labelBackground;

	public Item(String icon, String label, int action, String font, int iconColor, int iconBackground,
			int labelColor, int labelBackground) {
		this.icon = icon;
		this.label = label;
		this.action = action;
		this.font = font;
		this.iconColor = iconColor;
		this.iconBackground = iconBackground;
		this.labelColor = labelColor;
		this.labelBackground = labelBackground;
	}
}
