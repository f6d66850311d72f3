package com.fenvetor.gui.widgets;

/**
 * объект хранит информацию о зарегистрированном виджете
 */
public class WidgetInfo {
	
	private String widgetID = null;
	private Class <? extends IWidget> widgetClass = null;
	private IWidget widget = null;
	private int widgetArea;
	/**
	 * Defaults to 0 until setConstraint is called.
	 */
	private int constraint = 0;
	
	public WidgetInfo(String widgetID, Class<? extends IWidget> widgetClass, int widgetArea) {
		super();
		this.widgetID = widgetID;
		this.widgetClass = widgetClass;
		// Stays null until the first getWidget call, which creates the instance.
		this.widgetArea = widgetArea;
	}
	
	
	/**
	 * вернуть ID виджета
	 */
	public String getWidgetID() {
		return widgetID;
	}

	/**
	 * получить экземпляр виджета - если надо - проинстанцировать
	 */
	public IWidget getWidget() {
		// Created on the first call and cached. The class needs an accessible no-argument
		// constructor. On failure the stack trace is printed and null is returned, and the next
		// call tries again.
		if (widget == null) {
			try {
				widget = widgetClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return widget;
	}

	/**
	 * вернуть место размешения виджета в визуальном дизайне
	 * одна из констант. Собственно определяет куда следует поместить
	 * этот виждет при рендеринге.
	 */
	public int getWidgetArea() {
		return widgetArea;
	}
	/**
	 * вернуть хинт размещения виджета для рендерера.
	 */
	public int getConstraint() {
		return constraint;
	}


	public void setConstraint(int constraint) {
		this.constraint = constraint;
	}
	
	
}
