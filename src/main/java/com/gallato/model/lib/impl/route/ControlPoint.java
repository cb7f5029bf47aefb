package com.gallato.model.lib.impl.route;

/** A mark of a control: a position and the time it was taken. */
public class ControlPoint {

	private double lat;

	private double lon;

	private long timeStamp;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
