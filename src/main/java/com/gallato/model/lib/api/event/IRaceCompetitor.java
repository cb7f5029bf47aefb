package com.gallato.model.lib.api.event;

import com.gallato.model.lib.api.route.IRoute;
import com.gallato.util.lib.api.serialize.ISerializable;

/** A competitor in a race, with its route and start time. */
public interface IRaceCompetitor extends ISerializable {

	ICompetitor getCompetitor();

	IRoute getRoute();

	long getStartTime();

	IRace getRace();
}
