package com.fenvetor.service;

import java.util.Properties;

/**Container for user session data. It's properties are used as hash map, not some private members*/
public class UserSession extends Properties {
	
}
