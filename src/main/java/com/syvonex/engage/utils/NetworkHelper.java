/*
 * Contract for checking general connectivity and whether data sync may run now.
 */
package com.syvonex.engage.utils;

public interface NetworkHelper {
    boolean isInternetAvailable();
    boolean isDataSyncNetworkAvailable(boolean syncOnlyOnWifi);
}
