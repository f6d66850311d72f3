/*
 * Base for Swing table models whose columns are identified by integer type codes kept in an
 * ordered list. A column's position is its index in that list, so inserting or removing a type
 * shifts the index of every later column.
 */
package org.calmeza.common;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public abstract class TypedColumnTableModel extends AbstractTableModel {

	private Vector<Integer> columnTypes;

	public TypedColumnTableModel() {
		super();
		columnTypes = new Vector<Integer>();
	}
	
	protected void addColType(int type, boolean visible) {
		columnTypes.add(type);
	}

	/**
	 * Inserts the type just before the first column holding beforeColType; if that type is absent,
	 * nothing is added.
	 */
	protected void addColType(int type, boolean visible, int beforeColType) {

		int id = columnTypes.indexOf(beforeColType);
		if (id < 0)
			return;
		
		columnTypes.add(id, type);
	}

	public void removeColType(int type) {
		int index = columnTypes.indexOf(type);
		if (index >= 0) {
			columnTypes.remove(index);
		}
	}

	protected int getTypesCount() {
		return columnTypes.size();
	}
	
	public int getColType(int index) {
		return columnTypes.get(index);
	}
	
	public int getColIndex(int colType) {
		for (int i=0; i<columnTypes.size(); i++)
			if (columnTypes.get(i) == colType)
				return i;
		
		return -1;
	}

}
