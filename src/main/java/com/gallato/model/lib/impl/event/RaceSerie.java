package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceSerie;
import com.gallato.model.lib.impl.AbstractNamed;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Class RaceSerie.
 */
public class RaceSerie extends AbstractNamed implements IRaceSerie {

	private List<IRace> races;

	/**
	 * Instantiates a new race serie.
	 *
	 * @param uuid the uuid
	 * @param name the name
	 */
	public RaceSerie(UUID uuid, String name) {
		super(uuid, name);
		races = new CopyOnWriteArrayList<IRace>();
	}

	/**
	 * Instantiates a new race serie.
	 *
	 * @param byteBuffer the byte buffer
	 */
	public RaceSerie(ByteBuffer byteBuffer) {
		super(byteBuffer);
		// Races are not part of the bytes, so the list starts empty.
		races = new CopyOnWriteArrayList<IRace>();
	}

	@Override
	public List<IRace> getRaces() {
		return races;
	}

	/**
	 * Copy.
	 *
	 * @param raceSerie the race serie
	 */
	void copy(RaceSerie raceSerie) {
		// Races are merged into this series without removing existing ones.
		for (IRace race : raceSerie.races) {
			addRace(race);
		}
	}

	/**
	 * Adds the race.
	 *
	 * @param race the race
	 */
	void addRace(IRace race) {
		// Duplicates by equals are skipped.
		if (!races.contains(race)) {
			races.add(race);
		}
	}

}
