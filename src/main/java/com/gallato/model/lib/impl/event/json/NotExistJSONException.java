/*
 * Signals a JSON url that could not be opened; the message names the url.
 */
package com.gallato.model.lib.impl.event.json;

public class NotExistJSONException extends Exception {

	private String url;
	public NotExistJSONException(String url){
		this.url = url;
	}
	
	@Override
	public String getMessage() {
		return "The url "+ url+ " doesn't exist";
	}
}
