/*
 * Lets a host drive one module's list page: data and media refresh, filtering, fab clicks and its
 * title.
 */
package com.syvonex.engage.view;

import com.syvonex.engage.modules.Module;

import java.util.UUID;

public interface EsDataListFragment {

    Module getModule();

    void refreshData();

    void refreshMedia(UUID mediaId);

    void setFilter(String f);

    void onFabClicked();

    CharSequence getPageTitle();
}
