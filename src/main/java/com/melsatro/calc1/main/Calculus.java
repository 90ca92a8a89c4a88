/*
 * One entry of the saved-calculation list, with database columns mapped to named fields as the
 * field comments say. The highlighted flag is not a column.
 */
package com.melsatro.calc1.main;

/**
 * Une ligne de la liste des calculs enregistrés (Debut)
 */
public class Calculus {
	public int id;
	public String title; // "new_calc1" pour la ligne qui lance un nouveau calcul
	/**
	 * 1 when the row is ticked; Debut exports all ticked rows together.
	 */
	public int checked;
	public String type; // str5
	public String firstLine; // first_ligne
	public String lastLine; // last_ligne
	public String memoryLabel; // first_type
	public String memoryCode; // last_type
	public Long modifiedDate; // date_mod
	public boolean highlighted;

	public Calculus(int id, String title, int checked, String type, String firstLine, String lastLine,
			String memoryLabel, String memoryCode, Long modifiedDate) {
		this.id = id;
		this.title = title;
		this.checked = checked;
		this.type = type;
		this.firstLine = firstLine;
		this.lastLine = lastLine;
		this.memoryLabel = memoryLabel;
		this.memoryCode = memoryCode;
		this.modifiedDate = modifiedDate;
	}
}
