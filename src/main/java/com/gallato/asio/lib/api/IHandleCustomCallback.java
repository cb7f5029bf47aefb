package com.gallato.asio.lib.api;

/** Work posted to an IOService. */
public interface IHandleCustomCallback {

	void handle_custom_callback();
}
