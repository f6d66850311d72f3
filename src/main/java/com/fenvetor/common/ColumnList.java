package com.fenvetor.common;

import java.util.Vector;

/**
 * Список колонок
 */
public class ColumnList {
	//--------------------------------------------------------------------------------------------
	// Переменные класса
	//--------------------------------------------------------------------------------------------
	/** Список колонок */
	private Vector<ColumnInfo> columnList = new Vector<ColumnInfo>();
	/** Список разрешенных колонок */
	private Vector<ColumnInfo> enabledList = new Vector<ColumnInfo>();
	
	/** Счетчик видимых колонок */
	private int visibleCount = 0;
	
	//--------------------------------------------------------------------------------------------
	// Закрытые методы
	//--------------------------------------------------------------------------------------------
	/**
	 * Обновляет список разрешенных колонок
	 */
	private void updateEnabledList() {
		// Rebuilds the cache from columnList, keeping its order. enabledList holds only enabled
		// columns, and visibleCount counts those that are also visible.
		enabledList.clear();
		visibleCount = 0;
		// Перебираем все колонки и помещаем в список разрешенных
		for (ColumnInfo info : columnList) {
			if (info.enabled) {
				enabledList.add(info);		
				if (info.visible) visibleCount++;
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	// Публичные методы
	//--------------------------------------------------------------------------------------------
	/**
	 * Добавляет тип колонки в список.
	 * Для инициализации
	 * @param typeID тип колонки
	 */
	public void addColInfo(int typeID) {
		// The duplicate check searches only enabled columns.
		if (indexOf(typeID) >= 0) {
			throw new IllegalArgumentException("Column typeID already registered: " + typeID);
		}
		
		columnList.add(new ColumnInfo(typeID));
		updateEnabledList();
	}
	
	/**
	 * Добавляет список типов колонок.
	 * Для инициализации
	 * @param typeIDs массив с типами колонок
	 */
	public void addColInfo(int[] typeIDs) {
		for (int type : typeIDs) {
			if (indexOf(type) >= 0) {
				throw new IllegalArgumentException("Column typeID already registered: " + type);
			}
			
			columnList.add(new ColumnInfo(type));
		}
		// The cache is rebuilt once, after the whole array has been added.
		updateEnabledList();
	}
	
	/**
	 * Удаляет колонку из списка
	 * @param typeID тип колонки
	 */
	public void removeColInfo(int typeID) {
		// The index comes from enabledList, so only enabled columns can be removed. Other types
		// are ignored.
		int index = indexOf(typeID);
		if (index >= 0) {
			ColumnInfo info = enabledList.get(index);
			columnList.remove(info);
			updateEnabledList();
		}
	}
	
	/**
	 * Возвращает индекс колонки в списке разрешенных колонок
	 * @param typeID тип колонки
	 * @return индекс или -1, если колонка не найдена
	 */
	public int indexOf(int typeID) {
		// The index is a position among enabled columns only. For example, with types 1, 2, 3 and
		// type 2 disabled, type 3 has index 1.
		for (int i=0; i<enabledList.size(); i++) {
			if (enabledList.get(i).getTypeID() == typeID)
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Возвращает тип колонки по индексу
	 * Индекс - из списка Разрешенных колонок
	 * @param colIndex индекс колонки
	 * @return тип колонки
	 */
	public int getColType(int colIndex) {
		// Throws if colIndex is outside 0..getColCount()-1.
		return enabledList.get(colIndex).getTypeID();
	}
	
	/**
	 * Возвращает информацию о колонке по ее типу
	 * @param typeID тип
	 * @return объект с информацией о колонке.</br>
	 * Если разрешенная колонка с таким типом не найдена, то
	 * возвращается null
	 */
	public ColumnInfo getColInfo(int typeID) {
		// Disabled columns are not found, so the by-type setters and getters ignore them.
		for (ColumnInfo colInfo : enabledList) {
			if (colInfo.getTypeID() == typeID)
				return colInfo;
		}
		
		return null;
	}
	
	/**
	 * Устанавливает свойство Видимость колонки
	 * @param typeID тип колонки
	 * @param visible видимость
	 */
	public void setVisible(int typeID, boolean visible) {
		ColumnInfo colInfo = getColInfo(typeID);
		
		// Unchanged values return early, so visibleCount moves only on a real change.
		if ((colInfo == null) || (colInfo.visible == visible)) return;
		
		if (visible)
			visibleCount++;
		else
			visibleCount--;
		
		colInfo.visible = visible;
	}
	
	/**
	 * Устанавливает свойство Ширина колонки
	 * @param typeID тип колонки
	 * @param width ширина колонки
	 */
	public void setWidth(int typeID, int width) {
		ColumnInfo colInfo = getColInfo(typeID);
		if (colInfo == null) return;
		
		colInfo.width = width;
	}
	
	/**
	 * Возвращает ширину указанной колонки
	 * @param typeID тип колонки
	 * @return ширина
	 */
	public int getWidth(int typeID) {
		ColumnInfo colInfo = getColInfo(typeID);
		// Returns 0 for unknown or disabled columns.
		if (colInfo == null) return 0;
		
		return colInfo.width;
	}
	
	/**
	 * Устанавливает значение свойство
	 * «доступно» для колонки
	 * @param typeID тип колонки
	 * @param enabled доступность
	 */
	public void setEnabled(int typeID, boolean enabled) {
		// A disabled column is not in enabledList, so the type is looked up among all columns.
		ColumnInfo colInfo = null;
		for (ColumnInfo info : columnList) {
			if (info.getTypeID() == typeID) colInfo = info;
		}
		
		if ((colInfo == null) || (colInfo.enabled == enabled)) return;
		
		colInfo.enabled = enabled;
		// The rebuild keeps enabledList and visibleCount in step with the flag.
		updateEnabledList();
	}
	
	/**
	 * Проверяет видимость колонки
	 * @param typeID тип колонки
	 * @return видимость (true/false)
	 */
	public boolean isVisible(int typeID) {
		ColumnInfo colInfo = getColInfo(typeID);
		return ((colInfo != null) && (colInfo.visible));
	}
	
	/**
	 * Проверяет доступность колонки
	 * @param typeID тип колонки
	 * @return доступность (true/false)
	 */
	public boolean isEnabled(int typeID) {
		ColumnInfo colInfo = getColInfo(typeID);
		// Only enabled columns are searched, so finding one is enough.
		return (colInfo != null);
	}
	
	/**
	 * Возвращает количество разрешенных колонок
	 * @return количество колонок
	 */
	public int getColCount() {
		// Counts enabled columns, visible or not.
		return enabledList.size();
	}
}
