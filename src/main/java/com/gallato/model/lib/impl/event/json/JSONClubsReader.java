/*
 * Builds a list of events from a clubs JSON document fetched from a URI. refresh reads the root's
 * events array and fetches each entry's races_url through readJSONForClub. That method either
 * loads an event at once or collects, per event id, a service URL for each race of a club. The
 * collected URLs are then loaded one by one with JSONRacesReader. All results land in the
 * synchronized events list that getEvents returns.
 */
package com.gallato.model.lib.impl.event.json;

import com.gallato.model.lib.api.event.IEvent;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONClubsReader {
    private static final Logger LOGGER = Logger.getLogger(JSONClubsReader.class);
	private URI jsonClubs;
	/**
	 * Live list handed out by getEvents; refresh clears and refills it in place, so a holder can
	 * see partial content mid-refresh.
	 */
	private List<IEvent> events = Collections.synchronizedList(new ArrayList<IEvent>());
	
	public JSONClubsReader(URI jsonClubs) {
		this.jsonClubs = jsonClubs;		
	}
	
	public void refresh() throws NotExistJSONException, ReadingJSONException {
		events.clear();
		String jsonRaces = null;
		// Keyed by event id, so several races of one event, even across clubs, yield only one
		// service URL; HashMap order decides the load order later.
		Map<UUID,String> eventURIs = new HashMap<UUID,String>();
		try (InputStream is = jsonClubs.toURL().openStream()) {
			StringBuffer jsonContent = new StringBuffer();
			String line = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	
			while((line = reader.readLine())!=null){				
				jsonContent.append(line);
			}
		
			JSONObject root = new JSONObject(jsonContent.toString());
			
			JSONArray events = root.getJSONArray("events");
			// A failure while reading any one club aborts the whole refresh, and the events added
			// for earlier clubs stay in the list.
			for(int i = 0; i < events.length();i++){
				JSONObject clubJSON = events.getJSONObject(i);
				jsonRaces = clubJSON.getString("races_url");						
				if(jsonRaces!=null){
					readJSONForClub(new URI(jsonRaces),eventURIs);
				}
			}
			
		} catch (IOException e) {
			throw new NotExistJSONException(jsonClubs.toString());
		} catch (JSONException e) {
			throw new ReadingJSONException(jsonClubs.toString());
		} catch (URISyntaxException e) {
			// jsonRaces holds the last races_url read, which is the one whose syntax failed.
			throw new ReadingJSONException(jsonRaces);
		}


		// Load each collected event service once; failures are logged and skipped
		for(String json : eventURIs.values()){
			try{	
				JSONRacesReader jsonRacesReader =  new JSONRacesReader(json);
				jsonRacesReader.refresh();
				events.add(jsonRacesReader.getEvent());
			}catch(Exception e){
				LOGGER.error("Impossible to load the races for the json "+json,e);
			}
		}		
	}
	
	private void readJSONForClub(URI jsonRaces, Map<UUID,String> eventURIs) throws NotExistJSONException, ReadingJSONException{
		try (InputStream is = jsonRaces.toURL().openStream()) {
			StringBuffer jsonContent = new StringBuffer();
			String line = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	
			while((line = reader.readLine())!=null){				
				jsonContent.append(line);
			}
		
			JSONObject root = new JSONObject(jsonContent.toString());
			
			// isNull is true for a missing key as well as a JSON null. A document with an event
			// object is loaded directly, and JSONRacesReader fetches its URL a second time.
			if(!root.isNull("event")){
				JSONRacesReader jsonRacesReader =  new JSONRacesReader(jsonRaces);
				jsonRacesReader.refresh();
				events.add(jsonRacesReader.getEvent());
			}				
			
			if(!root.isNull("club")){
				JSONArray races = root.getJSONArray("races");
				for(int i = 0; i < races.length();i++){
					JSONObject raceJSON = races.getJSONObject(i);
					String paramURL = raceJSON.getString("params_url");
					String sEventId = raceJSON.getString("event_id");
					if(paramURL!= null && sEventId!= null){
						UUID eventId = UUID.fromString(sEventId);
						// The first race seen for an event id wins; later races of that event are
						// skipped.
						if(!eventURIs.containsKey(eventId)){
							// The last path segment is replaced: a params_url of a/b/params gives
							// a/b/jsonservice.php. With no slash (-1), or a slash only at position
							// 0, the race is skipped.
							int index = paramURL.lastIndexOf("/");
							if(index>0){
								String jsonService = paramURL.substring(0, index)+"/jsonservice.php";
								eventURIs.put(eventId, jsonService);
							}
						}
					}
				}				
			}
		} catch (IOException e) {
			throw new NotExistJSONException(jsonRaces.toString());
		} catch (JSONException e) {
			throw new ReadingJSONException(jsonRaces.toString());
		}
	}
	
	public List<IEvent> getEvents() {
		return events;
	}
}
