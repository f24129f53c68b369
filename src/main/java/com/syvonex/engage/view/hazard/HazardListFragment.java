/*
 * Shows the hazard list in a RecyclerView backed by HazardListAdapter and opens
 * HazardDetailActivity for a tapped hazard or from the floating button. The title and module name
 * are kept in the arguments bundle under the enum constants' names. The adapter exists only after
 * onCreateView, so refreshData, refreshMedia and setFilter do nothing before that, and onDestroy
 * calls the adapter's cleanup. Each non-cancelled result from the detail activity shows any
 * returned message, reloads the list and warns when data cannot sync.
 */
package com.syvonex.engage.view.hazard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonex.engage.R;
import com.syvonex.engage.modules.Module;
import com.syvonex.engage.utils.NetworkHelperImpl;
import com.syvonex.engage.utils.SnackbarHelper;
import com.syvonex.engage.view.AppConfig;
import com.syvonex.engage.view.EngageApp;
import com.syvonex.engage.view.EsDataListFragment;
import com.syvonex.engage.view.EsListAdapter;

import java.util.UUID;

public class HazardListFragment extends Fragment implements EsDataListFragment, EsListAdapter.OnListItemClickedListener {

    protected enum args {
        title,
        module
    }

    private EsListAdapter<?> listAdapter;
    private ActivityResultLauncher<Intent> launcher;

    /**
     * The keys are the enum names, so getArgString must look them up with the same names.
     */
    public static HazardListFragment newInstance(String title, String moduleName) {
        Bundle args = new Bundle();
        args.putString(HazardListFragment.args.title.name(), title);
        args.putString(HazardListFragment.args.module.name(), moduleName);

        HazardListFragment fragment = new HazardListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private String getArgString(String argument) {
        Bundle args = getArguments();
        // A missing bundle gives "", but a bundle without the key gives null from getString.
        return args == null ? "" : args.getString(argument);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Activity Result API requires registration before the fragment is started, which is
        // why it happens in onCreate and not when launching.
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onActivityResultOperations(result.getResultCode(), result.getData()));
    }

    @Override
    public Module getModule() {
        return AppConfig.getModule(getArgString(HazardListFragment.args.module.name()));
    }

    @Override
    public CharSequence getPageTitle() {
        return getArgString(HazardListFragment.args.title.name());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.document_list_fragment, container, false);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The adapter casts its context to an Activity, so this relies on the fragment being
        // attached to its host activity here.
        listAdapter = new HazardListAdapter(getContext(), this);
        recyclerView.setAdapter(listAdapter);
        // Reloads from the store and reapplies the filter, even though the adapter constructor has
        // already loaded the list once.
        refreshData();

        return view;
    }

    @Override
    public void onDestroy() {
        if (listAdapter != null)
            listAdapter.cleanup();
        super.onDestroy();
    }

    @Override
    public void refreshData() {
        if (listAdapter != null)
            listAdapter.refreshData();
    }

    @Override
    public void refreshMedia(UUID node_uid) {
        if (listAdapter != null)
            listAdapter.refreshMedia(node_uid);
    }

    @Override
    public void setFilter(String value) {
        if (listAdapter != null) {
            listAdapter.setFilter(value);
        }
    }

    @Override
    public void onFabClicked() {
        if (!isDetached() && getActivity() != null && getContext() != null) {
            // Passes an empty string in place of a hazard UUID, unlike onListItemClicked, which
            // passes the tapped hazard's UUID.
            Intent intent = HazardDetailActivity.createIntent(getContext(), "");
            launcher.launch(intent);
        }
    }

    @Override
    public void onListItemClicked(int position, String uuid) {
        Intent intent = HazardDetailActivity.createIntent(getContext(), uuid);
        launcher.launch(intent);
    }

    public void onActivityResultOperations(int resultCode, Intent data) {

        Activity activity = getActivity();
        // A cancelled result is ignored completely: there is no snackbar, no reload and no network
        // warning.
        if (activity != null && resultCode != Activity.RESULT_CANCELED) {

            /* Show any snackbarText message that was included with the result */
            if (data != null) {
                String snackbarText = data.getStringExtra("snackbar_text");
                if (snackbarText != null && !snackbarText.isEmpty()) {
                    SnackbarHelper.showSnackbar(getView(), snackbarText);
                }
            }

            /* Always refresh list */
            refreshData();

            /* If there is no data sync possible, display a warning */
            boolean wifiOnly = ((EngageApp) activity.getApplication()).getUserPreferences().isSyncWifiOnly();
            // The Wi-Fi-only preference is passed to the network check and also decides which
            // missing connection the warning names.
            if (!NetworkHelperImpl.getInstance().isDataSyncNetworkAvailable(wifiOnly)) {
                String message;
                if (wifiOnly) {
                    message = getString(R.string.sync_requires_a_wifi_connection);
                } else {
                    message = getString(R.string.sync_requires_an_internet_connection);
                }
                SnackbarHelper.showSnackbar(getView(), message);
            }
        }
    }
}
