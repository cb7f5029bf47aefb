package com.gallato.model.lib.api.event;

import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IRoute;

import java.net.URI;
import java.util.List;
import java.util.UUID;

/** An event: its races and the competitors, classes, teams, controls and routes they share. */
public interface IEvent {

	/** Returns the id. */
	UUID getId();

	/** Returns the name. */
	String getName();

	/** Attaches a value under the key. */
	void setAttachment(IAttachmentKey key, Object value);

	/** Returns the value attached under the key, or null. */
	Object getAttachment(IAttachmentKey key);

	List<ICompetitor> getCompetitors();

	ICompetitor getCompetitor(UUID id);

	List<ICompetitorClass> getCompetitorClasses();

	List<ITeam> getTeams();

	List<IRace> getRaces();

	IRace getRace(UUID id);

	List<IRoute> getRoutes();

	IRoute getRoute(UUID id);

	List<IControl> getControls();

	IControl getControl(UUID uid);

	long getEventStartTime();

	long getEventEndTime();

	String getDatabase();

	/** Reads the races again from the event's races JSON. */
	void loadRaces() throws CreateModelException;

	void addRace(IRace race);

	void deleteRace(UUID uid);

	/** Updates the known race of the same id in place and returns it, or null. */
	IRace updateRace(IRace race);

	void addControl(IControl control);

	void deleteControl(UUID controlId);

	/** Updates the known control of the same id in place and returns it, or null. */
	IControl updateControl(IControl control);

	void addCompetitor(ICompetitor competitor);

	void deleteCompetitor(UUID competitorId);

	/** Updates the known competitor of the same id in place and returns it, or null. */
	ICompetitor updateCompetitor(ICompetitor competitor);

	URI getLiveURI();

	URI getStoredURI();

	List<IRaceSerie> getRaceSeries();
}
