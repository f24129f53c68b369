package com.syvonex.engage.model;

/**
 * Marker interface.
 */
public interface Lookup {
}
