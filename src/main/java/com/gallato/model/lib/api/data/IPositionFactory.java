package com.gallato.model.lib.api.data;

/** The Interface IPositionFactory. */
public interface IPositionFactory {
}
