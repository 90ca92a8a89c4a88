/*
 * A plain holder whose constructor stores its five arguments in public fields without checks, so
 * code saving and restoring undo steps reads and writes the fields directly.
 */
package com.melsatro.calc1.main;

/**
 * One undo snapshot: the calculation text and the auto-entry range, row and animation to restore.
 */
public class UndoState {

	public String serializedLines;
	public int cursor;
	public int column;
	public int position;
	public int animationState;	// 0 remove, 1 add, 99 none

	public UndoState(String serializedLines, int cursor, int column, int position, int animationState) {
		this.serializedLines = serializedLines;
		this.cursor = cursor;
		this.column = column;
		this.position = position;
		this.animationState = animationState;
	}
}
