/*
 * Paints a PDF table cell's background as a rectangle in a chosen color and opacity, drawn on the
 * table's background canvas so the cell's content stays on top.
 */
package com.melsatro.calc1.main;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;

import harmony.java.awt.Color;

public class FilledCellEvent implements PdfPCellEvent {
	public PdfGState gState = new PdfGState();
	public Color fillColor;
	public FilledCellEvent(Color fillColor, Float opacity) {
		this.fillColor = fillColor;
		// The same opacity applies to fill and stroke; a null opacity fails when unboxed.
		gState.setFillOpacity(opacity);
		gState.setStrokeOpacity(opacity);
	}
	
	@Override
	public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
		PdfContentByte cb = canvases[PdfPTable.BACKGROUNDCANVAS];
        // saveState and restoreState keep the transparency and fill color from leaking into later
        // drawing on that canvas.
        cb.saveState();
        cb.setGState(gState);
        cb.setColorFill(fillColor);
        cb.rectangle(position.getLeft(), position.getBottom(), position.getWidth(), position.getHeight());
        cb.fill();
        cb.restoreState();
	}            

}
