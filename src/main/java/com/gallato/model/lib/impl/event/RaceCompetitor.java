package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The Class RaceCompetitor.
 */
public class RaceCompetitor implements IRaceCompetitor {

	private ICompetitor competitor;

	private IRoute route;

	private IRace race;
	
	private long startTime;

	/**
	 * Instantiates a new race competitor.
	 *
	 * @param competitor the competitor
	 * @param race the race
	 */
	public RaceCompetitor(ICompetitor competitor, IRace race) {
		this.competitor = competitor;
		// With this constructor the route stays null and the start time stays 0.
		this.race = race;
	}

	/**
	 * Instantiates a new race competitor.
	 *
	 * @param competitor the competitor
	 * @param startTime the start time
	 * @param race      the race
	 * @param route     the route
	 */
	public RaceCompetitor(ICompetitor competitor, long startTime, IRace race, IRoute route) {
		this.competitor = competitor;
		this.route = route;
		this.race = race;
		this.startTime=startTime;
	}

	public RaceCompetitor(ByteBuffer byteBuffer, IEvent event) {
		// serialization order: competitor id, race id, route id

		UUID competitorId = SerializationHelper.getUUID(byteBuffer);
		UUID raceId = SerializationHelper.getUUID(byteBuffer);
		UUID routeId = SerializationHelper.getUUID(byteBuffer);
		// The start time follows the three ids, matching serialize. Reading in any other order
		// misaligns the buffer.
		startTime = byteBuffer.getLong();

		// Ids are resolved through the given event, and whatever it returns for each id is stored
		// as is.
		competitor = event.getCompetitor(competitorId);
		race = event.getRace(raceId);
		route = event.getRoute(routeId);
	}

	@Override
	public ICompetitor getCompetitor() {
		return competitor;
	}

	@Override
	public IRoute getRoute() {
		return route;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @param route sets the route for the race RaceCompetitor
	 */
	public void setRoute(IRoute route) {
		this.route = route;
	}

	@Override
	public String toString() {
		StringBuilder string = new StringBuilder();
		string.append(competitor.toString());
		// The route is optional here and is left out when null.
		if (route != null) {
			string.append(" - ");
			string.append(route.toString());
		}
		return string.toString();
	}

	@Override
	public int getSize() {
		// the competitor, race and route ids take 16 bytes each
		int sizeInBytes = 0;
		sizeInBytes += 3 * 16;
		sizeInBytes += 8; // 1 long (the startTime)
		return sizeInBytes;
	}

	@Override
	public void serialize(ByteBuffer byteBuffer) {
		SerializationHelper.putUUID(byteBuffer, competitor.getId());
		SerializationHelper.putUUID(byteBuffer, race.getId());
		// A race competitor without a route writes the nil UUID, which names no route.
		SerializationHelper.putUUID(byteBuffer, route == null ? new UUID(0, 0) : route.getId());
		byteBuffer.putLong(startTime);
	}

	@Override
	public IRace getRace() {
		return race;
	}

}
