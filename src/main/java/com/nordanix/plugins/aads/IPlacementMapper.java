/*
 * Translates the game's placement names into one network's identifiers. Callers must handle a null
 * result.
 */
package com.nordanix.plugins.aads;

/**
 * Maps a placement of the game to the network's own placement, or null when it has none.
 */
public interface IPlacementMapper {

    Object mapPlacement(String placement);
}
