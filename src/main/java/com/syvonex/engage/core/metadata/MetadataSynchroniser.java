/*
 * Single call through which MetadataFetch.perform hands off a fetch described by its FetchInfo.
 */
package com.syvonex.engage.core.metadata;

public interface MetadataSynchroniser
{
    void fetch(MetadataFetch.FetchInfo fetchInfo);
}
