/*
 * Converts a calculation between its in-memory lines and two text forms, and hands out random
 * three-letter line names. The usedIds set is shared: parseLines registers every name it reads, so
 * nextId never returns a name already used in a parsed calculation. Neither format escapes its
 * separators.
 */
package com.melsatro.calc1.main;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Line names and the text forms of a calculation.
 * Formulas ("formules"): one record "id;stamp;label;detail;type;negated" ending with "µ" per line.
 * Undo list: the fields of each UndoState separated by a tab, each state ending with "¨"
 * (labels never hold tabs or "¨", see Calc.cleanText).
 */
public class IdGenerator {

	private final HashSet<String> usedIds = new HashSet<String>();
	private final Random random = new Random();

	// A new 3-letter line name, unique among the names this generator has given or read
	public String nextId() {
		String id;
		do {
			// There are 26³ = 17,576 names. 'oat' is reserved for the overall total, and the loop
			// retries on a clash, so it takes longer as the set fills.
			id = "" + (char) ('a' + random.nextInt(26)) + (char) ('a' + random.nextInt(26)) + (char) ('a' + random.nextInt(26));
		} while (id.equals("oat") || usedIds.contains(id));
		usedIds.add(id);
		return id;
	}

	public String toFormulas(List<CalcLine> lines) {
		StringBuilder formulas = new StringBuilder();
		for (CalcLine line : lines) {
			formulas.append(line.id).append(";").append(line.stamp).append(";").append(line.label).append(";")
					.append(line.detail).append(";").append(line.type).append(";").append(line.negated).append("\u00b5");
		}
		return formulas.toString();
	}

	// Values and totals are left at zero: Calc.applyMemoryOps computes them
	public ArrayList<CalcLine> parseLines(String formulas) {
		ArrayList<CalcLine> lines = new ArrayList<CalcLine>();
		for (String record : formulas.split("\u00b5")) {
			// Blank records, such as whitespace between two 'µ' marks, are skipped.
			if (record.trim().length() == 0)
				continue;
			// Limit -1 keeps trailing empty fields, so 'abc;;;12;M+;0' still gives six entries; a
			// record with fewer than six fields throws ArrayIndexOutOfBoundsException.
			String[] f = record.split(";", -1);
			usedIds.add(f[0]);
			lines.add(new CalcLine(f[0], f[1], f[2], f[3], BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, f[4], 0,
					f[5], 0, 0));
		}
		return lines;
	}

	public String serialiserUndoList(List<UndoState> states) {
		StringBuilder text = new StringBuilder();
		for (UndoState state : states) {
			text.append(state.serializedLines).append("\t").append(state.cursor).append("\t").append(state.column)
					.append("\t").append(state.position).append("\t").append(state.animationState).append("\u00a8");
		}
		return text.toString();
	}

	public ArrayList<UndoState> parseUndoStates(String text) {
		ArrayList<UndoState> states = new ArrayList<UndoState>();
		for (String record : text.split("\u00a8")) {
			if (record.length() == 0)
				continue;
			String[] f = record.split("\t", -1);
			// A non-numeric cursor, column, position or animation field throws
			// NumberFormatException out of this method.
			states.add(new UndoState(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
					Integer.parseInt(f[4])));
		}
		return states;
	}
}
