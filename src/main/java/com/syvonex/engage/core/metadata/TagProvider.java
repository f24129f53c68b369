package com.syvonex.engage.core.metadata;

import java.util.UUID;

/**
 * Answers whether a given tag UUID is known, through one method.
 */
public interface TagProvider {
    boolean IsKnownTag(UUID tagId);
}
