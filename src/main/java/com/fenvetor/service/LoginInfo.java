/*
 * Holds the outcome of a login response parsed from XML: either an error code and message, or the
 * user's id, e-mail, session cookie name and value, subscription flag and display name. clear
 * resets every field to its default, and loadFromXml fills the fields from the response's root
 * element.
 */
package com.fenvetor.service;

import com.fenvetor.service.response.ResponseParser;

import net.n3.nanoxml.IXMLElement;

public class LoginInfo extends ResponseParser
{
	
	private int uid = -1;
	private String email = "";
	private String sessionName = "";
	private String sessionValue = "";
	private boolean subscribed = false;
	private String name = "";
	private int errorCode = 0;
	private String errorMessage = "";

	public LoginInfo()
	{
		clear();
	}

	public void clear()
	{
		this.uid = -1;
		this.email = "";
		this.sessionName = "";
		this.sessionValue = "";
		this.subscribed = false;
		this.name = "";
		this.errorCode = 0;
		this.errorMessage = "";
	}
	
	protected boolean loadFromXml(IXMLElement elem)
	{
		// loadFromXml never calls clear, so any field that this parse does not assign keeps its
		// value from an earlier parse.
		this.dataVersion = elem.getIntAttr("version", -1);
		IXMLElement errElem = elem.getFirstChildNamed("error");
		if (errElem != null)
		{
			this.errorCode = errElem.getIntAttr("code", 0);
			this.errorMessage = errElem.getContent();
			// Returns false only when an explicit error child is present, and the login fields are
			// left untouched in that case.
			return false;
		}
		
		this.email = elem.getAttr("email", "");
		this.uid = elem.getIntAttr("uid", -1);
		// A uid of 0 or less counts as a failure, including a missing attribute that defaults to
		// -1. The error code becomes 10000, yet the method still returns true.
		if (this.uid > 0)
		{
			this.sessionName = elem.getAttr("sid_name", "PHPSESSID");
			this.sessionValue = elem.getAttr("sid_value", "");
			// Only the exact value "1" marks the user as subscribed, so "true" gives false.
			this.subscribed = elem.getAttr("subscribed", "0").equals("1");
			
			IXMLElement nameElem = elem.getFirstChildNamed("name");
			if (nameElem != null)
			{
				this.name = nameElem.getContent();
			}
		} else
		{
			this.errorCode = 10000;
			this.errorMessage = "Unspecified error.";
		}
		
		return true;
	}

	public int getUID()
	{
		return this.uid;
	}
	
	public String getEMail()
	{
		return this.email;
	}
	
	public String getSessionName()
	{
		return this.sessionName;
	}
	
	public String getSessionValue()
	{
		return this.sessionValue;
	}
	
	public boolean isSubscribed()
	{
		return this.subscribed;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public int getErrCode()
	{
		return this.errorCode;
	}
	
	public String getErrMessage()
	{
		return this.errorMessage;
	}
}
