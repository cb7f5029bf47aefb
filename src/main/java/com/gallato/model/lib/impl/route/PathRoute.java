package com.gallato.model.lib.impl.route;

import com.gallato.model.lib.api.route.IPathRoute;
import com.gallato.model.lib.impl.metadata.AbstractMetadataContainer;

import java.util.UUID;

/** A route given as a path. */
public class PathRoute extends AbstractMetadataContainer implements IPathRoute {

	public PathRoute(UUID id, String name) {
		super(id, name);
	}

	/** Takes the other's name; the id and metadata stay. */
	public void copy(PathRoute pathRoute) {
		_name = pathRoute._name;
	}
}
