/*
 * Contract for subscribing to a set of master-data collections in one language.
 */
package com.syvonex.engage.core.masterdata;

import java.util.Set;

public interface MasterDataSynchroniser {

    void subscribe(Set<String> collectionIds, String lang);

}
