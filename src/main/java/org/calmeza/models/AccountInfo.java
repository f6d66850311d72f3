/*
 * Holds the logged-in user's account as one shared instance, created on the first getInstance
 * call. loadFromXML first resets every field through clear, then reads the account from XML. Any
 * failed check returns false and leaves the cleared values in place, without a change
 * notification. Only a successful load, or a balance change, calls notifyChange.
 */
package org.calmeza.models;

import com.fenvetor.service.data.DataEntity;

import net.n3.nanoxml.IXMLElement;

public class AccountInfo extends DataEntity {
	
	private int userID = -1;
	private String loginEmail = "";
	private String userName = "";
	/**
	 * -1 marks an unknown balance; it is also the value kept when the balance text is missing or
	 * is not a number.
	 */
	private float accountBalance = -1;
	private boolean isAuthorized = false;

	private static AccountInfo instance = null;
	
	private AccountInfo() {
		clear();
	}
	
	/**
	 * The constructor is private, so this lazily built object is the only instance; later calls
	 * return the same object.
	 */
	public static AccountInfo getInstance() {
		if (instance==null)
			instance = new AccountInfo();
		return instance;
	}
	
	@Override
	public boolean loadFromXML(IXMLElement elem) {
		clear();

		// parse data
		if (elem.getIntAttr("version", 0)==0) return false;
		IXMLElement accElem = elem.getFirstChildNamed("account");
		if (accElem==null) return false;

		isAuthorized = accElem.getIntAttr("authorized", 0) > 0;
		// An account without a positive "authorized" attribute stops here, keeping the cleared uid
		// -1, empty name and email, and balance -1.
		if (!isAuthorized) return false;
		
		userID =    accElem.getIntAttr("uid", 0);
		userName =  accElem.getChildContent("uname", "");
		try	{
			// A missing "balance" child yields "", which Float.parseFloat rejects, so the catch
			// below sets -1.
			accountBalance = Float.parseFloat(accElem.getChildContent("balance", ""));
		} catch (NumberFormatException e)
		{
			accountBalance = -1;
		}
		loginEmail = accElem.getChildContent("email", "");

		notifyChange();
		
		return true;
	}

	public void clear() {
		userID = -1;
		userName = "";
		accountBalance = -1;
		loginEmail = "";
		isAuthorized = false;
	}

	public boolean isAuthorized() { return isAuthorized; };
	public float getAccountBalance() { return accountBalance; }
	public void setAccountBalance(float newBalance) {
		// Setting the current value again does not call notifyChange, so listeners hear only real
		// changes.
		if (newBalance!=accountBalance) {
			accountBalance = newBalance;
			notifyChange();
		}
	}
	public String getUserName() { return userName; }
	public String getLoginEmail() { return loginEmail; }
	public int getUserID() { return userID; }
}
