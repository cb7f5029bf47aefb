/*
 * Signals a JSON service whose content could not be read or parsed; the message names its url.
 */
package com.gallato.model.lib.impl.event.json;

public class ReadingJSONException extends Exception {

	private String url;
	public ReadingJSONException(String url){
		this.url = url;
	}
	public ReadingJSONException(String url, Exception e){
		super(e);
		this.url = url;
	}
	
	@Override
	public String getMessage() {
		return "Error reading the json service "+ url;
	}

}
