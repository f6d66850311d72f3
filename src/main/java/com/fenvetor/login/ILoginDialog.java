package com.fenvetor.login;

/**
 * этот интерфейс должен реализовать диалог логина
 */
public interface ILoginDialog {

	/**
	 * функция инициализиции диалога. 
	 * Сообщает диалогу его входные данные
	 */
	public void init(LoginSupport support);
	
	/**
	 * установить имя, пароль и признак запоминания пароля.
	 */
	public void setLoginDetails(String userName, char[] password, boolean rememberPass);
	
	/**
	 * вызывается, когда настроечная информация загружена.
	 */
	public void remoteConfigInitialized();
	
	
	
	/**
	 * установить или снять состояние прелоадера.
	 */
	public void setInProgress(boolean inProgress);
	
	
	/**
	 * показать или скрыть диалог.
	 */
	public void setVisible(boolean visible);
	
}
