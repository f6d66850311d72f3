package com.fenvetor.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

/**Wrapper for the commonly used URL tpl replacement object. It stores tpl and string variables,
 * which will replace them. */
public class URLTemplate {
	/**Mapping: parameter -> value. Values for substitution*/
	private HashMap <String, String> params = new HashMap<String, String>(); 
	
	/**Raw source of template*/
	private String template ="";
	
	public URLTemplate(){
		// Starts with an empty template that can be set later with setTemplate.
		this("");
	}
	
	public URLTemplate(String template){
		this.template = template;
	}
	
	/**Sets dynamic replacement for URL parts*/
	public void set ( String param, String value){
		try {
			// Only values are URL-encoded; parameter names are used as given. For example, "a b&c"
			// is stored as "a+b%26c".
			value = URLEncoder.encode(value, "UTF-8");
			
			params.put(param, value);
			
		} catch (UnsupportedEncodingException e) {
			// On failure the parameter is not stored, so generate leaves its placeholder in place.
			e.printStackTrace();
		}
	}
	
	/**Sets dynamic replacement for URL parts*/
	public void set ( String param, int value){
		set(param, Integer.toString(value));
	}
	
	/**Returns parameter value, if exists, null, if not*/
	public String get(String param){
		return params.get(param);
	}
	
	public void setTemplate(String template){
		this.template = template;
	}
	
	public String getTemplate(){
		return template;
	}
	
	/**Generates URL from the template by replacing all set static values*/
	public String generate(){
		String str = template;
		Set <String> keys = params.keySet();
		for (String key: keys){
			String value = params.get(key);
			// Values stored through set are always non-null, because encode needs a real string.
			if (value == null) value = "";
			// Replaces every occurrence of "[key]". Encoding turns brackets in values into %5B and
			// %5D, so a value can never form a new placeholder, and the HashMap's iteration order
			// does not change the result. Placeholders with no value stay in the output literally.
			str = str.replace(String.format("[%s]", key),value);
		}
		return str;
	}
}
