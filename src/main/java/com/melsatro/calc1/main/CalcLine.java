/*
 * Holds one tape row as a mutable record with public fields copied unchanged by the constructor.
 * The text fields come from a saved formula record. The value, the plus and minus totals and their
 * counts start at zero and are filled in later by the memory computation.
 */
package com.melsatro.calc1.main;

import java.math.BigDecimal;

/**
 * One line of a calculation (a row of the tape).
 */
public class CalcLine {

	public String id;			// 3-letter name, "oat" for the overall total
	public String stamp;		// time in ms, "" or "∑ " for totals
	public String label;		// user label
	public String detail;		// formula text ("." decimal, U+00A0 grouping)
	/**
	 * Zero when the line has just been parsed from formulas, until the totals are recomputed.
	 */
	public BigDecimal value;
	public BigDecimal plusTotal;
	public BigDecimal minusTotal;
	public String type;			// "M+", "M-", "=", "MP", "MT", "TT"
	public int count;
	public String negated;		// "0" or "1"
	public int plusCount;
	public int minusCount;

	public CalcLine(String id, String stamp, String label, String detail, BigDecimal value, BigDecimal plusTotal,
			BigDecimal minusTotal, String type, int count, String negated, int plusCount, int minusCount) {
		this.id = id;
		this.stamp = stamp;
		this.label = label;
		this.detail = detail;
		this.value = value;
		this.plusTotal = plusTotal;
		this.minusTotal = minusTotal;
		this.type = type;
		this.count = count;
		this.negated = negated;
		this.plusCount = plusCount;
		this.minusCount = minusCount;
	}
}
