/*
 * Reads an events JSON document from a URI and turns each entry of its events array into an Event.
 * Each Event holds its id, name, database, day-precision start and end dates, and races URL.
 * refresh clears the list and refills it, and getEvents returns that same synchronized list.
 */
package com.gallato.model.lib.impl.event.json;

import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.impl.event.Event;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONEventsReader {
	private URI jsonEvents;
	private List<IEvent> events = Collections.synchronizedList(new ArrayList<IEvent>());
	/**
	 * Parses plain yyyy-MM-dd days in UTC, so the dates do not shift with the host's default time
	 * zone; the static instance is shared by every reader.
	 */
	static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd"); 
	static {
		SIMPLE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public JSONEventsReader(URI jsonEvents) {
		this.jsonEvents = jsonEvents;		
	}
	
	public void refresh() throws NotExistJSONException, ReadingJSONException {
		events.clear();
		// Declared outside the loop so the URISyntaxException handler can name the races_url that
		// failed.
		String jsonRaces = null;
		try (InputStream is = jsonEvents.toURL().openStream()) {
			StringBuffer jsonContent = new StringBuffer();
			String line = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	
			while((line = reader.readLine())!=null){
				jsonContent.append(line);
			}
		
			JSONObject root = new JSONObject(jsonContent.toString());
			
			JSONArray events = root.getJSONArray("events");
			// A bad entry aborts the refresh with an exception, and the entries before it remain
			// in the list.
			for(int i = 0; i < events.length();i++){
				JSONObject eventJSON = events.getJSONObject(i);
				String database = eventJSON.getString("database");
				String name = eventJSON.getString("name");
				Date startTime = SIMPLE_DATE_FORMAT.parse(eventJSON.getString("startTime"));
				Date endTime = SIMPLE_DATE_FORMAT.parse(eventJSON.getString("endTime"));
				jsonRaces = eventJSON.getString("races_url");
				
				// Without an id a random one is made, so such an event gets a different id on each
				// refresh.
				UUID id = eventJSON.has("id") ? UUID.fromString(eventJSON.getString("id")) : UUID.randomUUID();
				this.events.add(new Event(id, new URI(jsonRaces),name,database,startTime,endTime));
			}
		} catch (IOException e) {
			throw new NotExistJSONException(jsonEvents.toString());
		} catch (JSONException e) {
			throw new ReadingJSONException(jsonEvents.toString());
		} catch (ParseException e) {
			throw new ReadingJSONException(jsonEvents.toString());
		}catch (URISyntaxException e) {
			throw new ReadingJSONException(jsonRaces);
		}		
	}
	
	public List<IEvent> getEvents() {
		return events;
	}
}
