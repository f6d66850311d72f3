package com.fenvetor.common;

/**
 * Информация о свойствах колонки в списке
 */
public class ColumnInfo {
	private int typeID;
	
	/**
	 * Changing enabled directly does not update ColumnList's cached lists.
	 */
	public boolean enabled = true;
	public boolean visible = true;
	public int width = 10;
	
	public ColumnInfo(int typeID) {
		this.typeID = typeID;
	}
	
	/**
	 * Возвращает тип колонки
	 * @return тип
	 */
	public int getTypeID() {
		return typeID;
	}
}
