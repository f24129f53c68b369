/*
 * Read-only view of a lookup item: its identifier, description and hint text.
 */
package com.syvonex.engage.core.masterdata;

public interface Lookup {

    String getId();

    String getDesc();

    String getHint();
}
