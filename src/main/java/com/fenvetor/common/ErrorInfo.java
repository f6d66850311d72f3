package com.fenvetor.common;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLSerializable;

/**
 * Информация об ошибке
 */
public class ErrorInfo implements IXMLSerializable {
	/** Неизвестная ошибка */
	public final static int ERR_UNKNOWN = -1; 
	/** Ошибок нет */
	public final static int ERR_NONE = 0; 
	
	/** Код ошибки */
	private int code;
	/** Текст сообщения об ошибке */
	private String text;
	
	/**
	 * Defaults to no error with empty text.
	 */
	public ErrorInfo() {
		this(ERR_NONE, "");
	}
	
	public ErrorInfo(int code) {
		this(code, "");
	}
	
	public ErrorInfo(int code, String text) {
		this.code = code;
		this.text = text;
	}
	
	/**
	 * Возвращает код ошибки
	 * @return код ошибки
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * Возвращает текст ошибки
	 * @return текст ошибки
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Сброс ошибки
	 */
	public void clear() {
		code = ERR_NONE;
		text = "";
	}
	
	/**
	 * Проверяет наличие ошибки
	 * @return true - если ошибки нет
	 */
	public boolean isOk() {
		return (code == ERR_NONE);
	}
	
	/**
	 * Resets first, so a null element leaves no error and returns false.
	 */
	public boolean loadFromXML(IXMLElement elem) {
		clear();
		if (null == elem) return false;
		
		// A missing code attribute gives ERR_UNKNOWN, so isOk() becomes false. The element's
		// content becomes the text.
		code = elem.getIntAttr("code", ERR_UNKNOWN);
		text = elem.getContent();
		
		return true;
	}
	
	public boolean saveToXML(IXMLElement elem) {
		return false;
	}
}
