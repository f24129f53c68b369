/*
 * Exposes the last stored meta FP value; Metadata answers it from user preferences.
 */
package com.syvonex.engage.core.metadata;

public interface MetadataStore
{
    String GetLastMetaFP();
}
