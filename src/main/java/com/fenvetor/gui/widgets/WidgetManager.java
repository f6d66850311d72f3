package com.fenvetor.gui.widgets;

import java.util.HashMap;
import java.util.Set;

/**
 * Менеджер виджетов, знает обо всех визуальных виджетах которые участвуют в построении интерфейса.
 */
public class WidgetManager {
		
	
	/**
	 * зарезервировнная для размешения виждетов зона в нижней части приложения.
	 */
	public static final int AREA_BOTTOM = 1;

	/**
	 * зарезервированная для размеещения виджетов зона в статусбаре приложения.
	 */
	public static final int AREA_STATUS_BAR = 2;


	// зарегистрированные виджеты
	private HashMap <String, WidgetInfo> widgetList = new HashMap<String, WidgetInfo>();
	
	
	
	/**
	 * зарегистрировать новый виджет
	 * @param widgetInfo
	 */
	public void registerWidget(WidgetInfo widgetInfo) {
		// IDs are unique: a second info with the same ID throws and the first one stays
		// registered.
		if (widgetList.containsKey(widgetInfo.getWidgetID())) {
			throw new RuntimeException(
					String.format("Widget with ID='%s' is already registered", 
							widgetInfo.getWidgetID()));
		}
		widgetList.put(widgetInfo.getWidgetID(), widgetInfo);
	}
	
	/**
	 * получить список виджетов
	 */
	public Set<String> getWidgetIDs() {
		// This is the map's live key view, in no set order; later registrations appear in it.
		return widgetList.keySet();
	}
	
	/**
	 * получить info о виджете
	 */
	public WidgetInfo getWidgetInfo(String widgetID) {
		return widgetList.get(widgetID);
	}
	
	/**
	 * получить зарегистрированный экземпляр виджета. Если его ещё нет,
	 * он создаётся.
	 */
	public Object getWidgetObject(String widgetID) {
		WidgetInfo widgetInfo = widgetList.get(widgetID);
		// An unknown ID gives null; a known widget whose class cannot be instantiated also gives
		// null.
		if (widgetInfo == null) return null;
		return widgetInfo.getWidget();
	}
	
	

	/**
	 * правая часть статусбара.
	 */
	public static final int STATUS_BAR_RIGHT = 0;
	/**
	 * центральная часть статусбара.
	 */
	public static final int STATUS_BAR_CENTER = 1;
	/**
	 * левая часть статусбара.
	 */
	public static final int STATUS_BAR_LEFT = 2;
	
	
	
	
	
	
}
