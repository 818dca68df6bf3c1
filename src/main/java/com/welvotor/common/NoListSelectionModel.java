package com.welvotor.common;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * A List selection model that does nothing. Can be used if you wish to have a
 * JList that cannot have a selection.
 */
public class NoListSelectionModel implements ListSelectionModel {

	/**
	 * Listeners are never stored, so no selection event is ever fired.
	 */
	@Override
	public void addListSelectionListener(ListSelectionListener x) {
	}

	@Override
	public void addSelectionInterval(int index0, int index1) {
	}

	@Override
	public void clearSelection() {
	}

	/**
	 * The index getters report -1, no selection, as isSelectionEmpty does.
	 */
	@Override
	public int getAnchorSelectionIndex() {
		return -1;
	}

	@Override
	public int getLeadSelectionIndex() {
		return -1;
	}

	@Override
	public int getMaxSelectionIndex() {
		return -1;
	}

	@Override
	public int getMinSelectionIndex() {
		return -1;
	}

	@Override
	public int getSelectionMode() {
		// setSelectionMode ignores its argument, so this value never changes.
		return SINGLE_SELECTION;
	}

	@Override
	public boolean getValueIsAdjusting() {
		return false;
	}

	@Override
	public void insertIndexInterval(int index, int length, boolean before) {
	}

	@Override
	public boolean isSelectedIndex(int index) {
		return false;
	}

	@Override
	public boolean isSelectionEmpty() {
		return true;
	}

	@Override
	public void removeIndexInterval(int index0, int index1) {
	}

	@Override
	public void removeListSelectionListener(ListSelectionListener x) {
	}

	@Override
	public void removeSelectionInterval(int index0, int index1) {
	}

	@Override
	public void setAnchorSelectionIndex(int index) {
	}

	@Override
	public void setLeadSelectionIndex(int index) {
	}

	@Override
	public void setSelectionInterval(int index0, int index1) {
	}

	@Override
	public void setSelectionMode(int selectionMode) {
	}

	@Override
	public void setValueIsAdjusting(boolean valueIsAdjusting) {
	}

}
