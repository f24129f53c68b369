/*
 * Gives another module the IncidentListFragment list, passing the tab title and module name under
 * the enum names of IncidentListFragment.args.
 */
package com.syvonex.engage.view.document;

import android.os.Bundle;

import com.syvonex.engage.view.incident.IncidentListFragment;

/**
 * The document list of IncidentListFragment for another module (the permit tab, "ptw").
 */
public class DocumentListFragment extends IncidentListFragment {

    public static DocumentListFragment newInstance(String title, String module) {
        Bundle args = new Bundle();
        args.putString(IncidentListFragment.args.title.name(), title);
        args.putString(IncidentListFragment.args.module.name(), module);

        // The values travel through setArguments, so they come back when the system recreates the
        // fragment.
        DocumentListFragment fragment = new DocumentListFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
