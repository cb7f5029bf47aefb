package com.gallato.model.lib.api.route;

/** A route given as a path. */
public interface IPathRoute extends IRoute {
}
