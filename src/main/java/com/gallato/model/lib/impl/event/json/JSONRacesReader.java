/*
 * Loads one event and its races from a races JSON service and registers both with the model's
 * event factory. refresh opens the URL and builds the event from the root's event object, with
 * timestamps parsed as UTC. It then adds every entry of the races array as a Race linked back to
 * that event, and getEvent and getRaces expose the result. A second refresh on the same reader
 * first removes the races of the event it loaded before.
 */
package com.gallato.model.lib.impl.event.json;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IEventFactory;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.impl.event.Event;
import com.gallato.model.lib.impl.event.EventFactory;
import com.gallato.model.lib.impl.event.Race;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRacesReader {
	/**
	 * Parses yyyy-MM-dd HH:mm:ss timestamps in UTC; static and shared by every instance.
	 */
	private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static {
		SIMPLE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	private String jsonURL;
	private Event event = null;
	/**
	 * refresh casts this to EventFactory, so the located factory must be that class or refresh
	 * throws ClassCastException.
	 */
	private static final IEventFactory EVENT_FACTORY = ModelLocator.getEventFactory();

	public JSONRacesReader(String jsonURL) {
		this.jsonURL = jsonURL;
	}
	
	public JSONRacesReader(URI jsonURL) {
		this.jsonURL = jsonURL.toString();
	}
		
	public void refresh() throws NotExistJSONException, ReadingJSONException {
		// Empties the races of the previously loaded event before reloading, its id map with them.
		if(event!=null){
			for (IRace race : event.getRaces())
				event.deleteRace(race.getId());
		}
		
		InputStream is ;
		try {
			URI uri = new URI(jsonURL);
			is = uri.toURL().openStream();
			StringBuffer jsonContent = new StringBuffer();
			String line = null;
			// Closing the reader also closes the stream it wraps.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
				while((line = reader.readLine())!=null){
					jsonContent.append(line);
				}
			}
		
			JSONObject root = new JSONObject(jsonContent.toString());
			JSONObject event = root.getJSONObject("event");
			// The event id must be a valid UUID string; otherwise the IllegalArgumentException is
			// reported as NotExistJSONException.
			this.event = ((EventFactory)EVENT_FACTORY).addEvent(UUID.fromString(event.getString("id")), event.getString("name"), uri, event.getString("database"),
					SIMPLE_DATE_FORMAT.parse(event.getString("starttime")), SIMPLE_DATE_FORMAT.parse(event.getString("endtime")));
			
			JSONArray races = root.getJSONArray("races");
			
			for(int i = 0; i < races.length();i++){
				JSONObject race = races.getJSONObject(i);
				String paramsUrl = race.getString("params_url");
				String uuid = race.getString("id");
				String status = race.getString("status");
				String name = race.getString("name");
				Date startTime = SIMPLE_DATE_FORMAT.parse(race.getString("tracking_starttime"));
				Date endTime = SIMPLE_DATE_FORMAT.parse(race.getString("tracking_endtime"));
				// The race's own start is optional; without it the race start stays 0.
				Date raceStartTime = race.has("starttime") ? SIMPLE_DATE_FORMAT.parse(race.getString("starttime")) : null;
				// params_url serves both as the first argument and, parsed, as the race URI; a
				// malformed one ends in NotExistJSONException.
				Race newRace = ((EventFactory)EVENT_FACTORY).addRace(paramsUrl, uuid, name, startTime, endTime, raceStartTime, status, new URI(paramsUrl));
				newRace.setEvent(this.event);
			}
		} catch (MalformedURLException e) {
			throw new NotExistJSONException(jsonURL);
		} catch (IOException e) {
			throw new NotExistJSONException(jsonURL);
		} catch (JSONException e) {
			throw new ReadingJSONException(jsonURL);
		} catch (ParseException e) {
			// Only a date parse failure keeps its cause in the thrown exception.
			throw new ReadingJSONException(jsonURL,e);
		} catch (URISyntaxException e) {
			throw new NotExistJSONException(jsonURL);
		} catch (IllegalArgumentException e) {
			throw new NotExistJSONException(jsonURL);
		}	
	}
	
	/**
	 * Requires a successful refresh first; until then event is null and this throws
	 * NullPointerException.
	 */
	public List<IRace> getRaces() {
	
		return event.getRaces();
	}

	public IEvent getEvent() {
		return event;
	}	
}
