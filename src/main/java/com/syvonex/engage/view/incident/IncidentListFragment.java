/*
 * Lists the documents of a configured module as cards and opens IncidentDetailActivity to create
 * or edit one. The title and module id come from the arguments bundle under the args enum names,
 * and refreshData reads the module's document types, card class and closed states. New incidents
 * start from the floating button, which asks for folder and flow through ListBottomDialog and
 * continues in startNewActivity. Every detail launch shares one result launcher; a result that is
 * not cancelled shows the returned message, reloads the list and, when the network allows, posts a
 * document sync.
 */
package com.syvonex.engage.view.incident;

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
import com.syvonex.engage.core.forms.IFlowStore;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.DocumentDAO;
import com.syvonex.engage.model.Tag;
import com.syvonex.engage.modules.Module;
import com.syvonex.engage.modules.document.DocumentCard;
import com.syvonex.engage.modules.document.DocumentSyncAction;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.SingleThreadDispatcher;
import com.syvonex.engage.utils.NetworkHelperImpl;
import com.syvonex.engage.utils.SnackbarHelper;
import com.syvonex.engage.view.AppConfig;
import com.syvonex.engage.view.EngageApp;
import com.syvonex.engage.view.EsDataListFragment;
import com.syvonex.engage.view.UserPreferences;
import com.syvonex.engage.view.document.DocumentListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class IncidentListFragment extends Fragment implements EsDataListFragment, StartActivityListener, DocumentListAdapter.OnListItemClickedListener {
    private DocumentListAdapter listAdapter;
    private ActivityResultLauncher<Intent> launcher;

    public static IncidentListFragment newInstance(String title, String module) {
        Bundle args = new Bundle();
        args.putString(IncidentListFragment.args.title.name(), title);
        args.putString(IncidentListFragment.args.module.name(), module);

        IncidentListFragment fragment = new IncidentListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns "" when no arguments were set; a missing key still yields null from the bundle.
     */
    private String getArgString(String key) {
        Bundle args = getArguments();

        if (args == null) {
            return "";
        }
        return args.getString(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because the Activity Result API needs registration before the
        // fragment starts; new and edit launches share it.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onActivityResultOperations(result.getResultCode(), result.getData()));
    }

    @Override
    public Module getModule() {
        return AppConfig.getModule(getArgString(args.module.name()));
    }

    @Override
    public CharSequence getPageTitle() {
        return getArgString(args.title.name());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.document_list_fragment, container, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        listAdapter = new DocumentListAdapter(getContext(), this);
        recyclerView.setAdapter(listAdapter);
        // Data loads as soon as the view exists, and refreshData returns early when the fragment
        // has no activity.
        refreshData();
        return view;
    }

    @Override
    public void onDestroy() {
        // The adapter is null if the view was never created.
        if (listAdapter != null) {
            listAdapter.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void refreshData() {
        if (getActivity() == null) {
            return;
        }
        DocumentListAdapter adapter = listAdapter;
        if (adapter != null) {
            Module module = getModule();
            UserPreferences userPreferences = ((EngageApp) getActivity().getApplication()).getUserPreferences();

            // An empty set is passed when closed records are to be included, otherwise the
            // module's closed states.
            Set<String> closedStates = userPreferences.getIncludeClosed() ? new HashSet<>() : module.getClosedStates();

            List<DocumentCard> data = DocumentDAO.getInstance().fetchCards(module.getDocTypes(), module.getCardClass(), closedStates);

            adapter.refreshData(data);
        }
    }

    @Override
    public void refreshMedia(UUID attachmentId) {
        if (listAdapter != null) {
            listAdapter.refreshMedia(attachmentId);
        }
    }

    @Override
    public void setFilter(String text) {
        if (listAdapter != null) {
            listAdapter.setFilter(text);
        }
    }

    @Override
    public void onFabClicked() {
        // Ignores clicks that arrive when the fragment has no activity or context.
        if (isDetached() || getActivity() == null || getContext() == null) {
            return;
        }

        UserPreferences userPreferences = new UserPreferences(getContext());

        IFlowStore flowStore = ((EngageApp) getActivity().getApplication()).getFlowStore();
        UUID preferredFolder = ((EngageApp) getActivity().getApplication()).getPreferencesStore().getPreferredFolder();
        ArrayList<Tag> folders = DataProvider.GetMetadata().GetSubmittableFolderEntriesAsTagsForIncident();
        // Without a submittable folder the user cannot create an incident, so a snackbar explains
        // and no dialog opens.
        if (folders == null || folders.size() == 0) {
            SnackbarHelper.showSnackbar(getView(), getString(R.string.you_cannot_create_a_new_incident));
            return;
        }
        // The dialog gets the folder list when folder selection is enabled or the preferred
        // folder, tested as a Tag built from its id, is not submittable; otherwise it gets null
        // and the preferred folder.
        if (userPreferences.isFolderSelectionEnabled() || !folders.contains(new Tag(preferredFolder, ""))) {
            new ListBottomDialog(getContext(), this, flowStore, folders, preferredFolder).show();
        } else {
            new ListBottomDialog(getContext(), this, flowStore, null, preferredFolder).show();
        }
    }

    // StartActivityListener Interface --------------------------------------------------------------

    @Override
    public void startNewActivity(UUID folderId, UUID flowId) {
        // Called back with the chosen folder and flow, and launched through the shared result
        // launcher.
        Intent intent = IncidentDetailActivity.createNewIntent(getContext(), folderId, flowId);
        launcher.launch(intent);
    }

    // OnListItemClickedListener Interface ---------------------------------------------------------

    @Override
    public void onListItemClicked(int itemPosition, String documentId) {
        Intent intent = IncidentDetailActivity.createEditIntent(getContext(), documentId);
        launcher.launch(intent);
    }

    public void onActivityResultOperations(int resultCode, Intent data) {
        Activity activity = getActivity();
        // Cancelled results, which include load errors and discards, stop here with no refresh or
        // sync.
        if (activity == null || resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        // A deletion returns OK without data, so it refreshes and syncs but shows no message.
        if (data != null) {
            String message = data.getStringExtra("snackbar_text");
            SnackbarHelper.showSnackbar(getView(), message);
        }
        refreshData();

        // sync now if allowed
        EngageApp app = (EngageApp) activity.getApplication();
        UserPreferences preferences = app.getUserPreferences();
        // The Wi-Fi-only preference decides both the network check and which message explains a
        // skipped sync.
        boolean wifiOnly = preferences.isSyncWifiOnly();
        NetworkHelperImpl nw = NetworkHelperImpl.getInstance();
        if (!nw.isDataSyncNetworkAvailable(wifiOnly)) {
            String message;
            if (wifiOnly) {
                message = getString(R.string.sync_requires_a_wifi_connection);
            } else {
                message = getString(R.string.sync_requires_an_internet_connection);
            }
            SnackbarHelper.showSnackbar(getView(), message);
        } else {
            Module module = getModule();
            Dispatcher dispatcher = SingleThreadDispatcher.getInstance(activity);
            DocumentSyncAction action = new DocumentSyncAction(dispatcher, module.getDocumentSynchroniser(), module.getId(),
                    DocumentDAO.getInstance(), app.getPreferencesStore(), preferences);
            // The sync runs as an action posted to the single-thread dispatcher.
            dispatcher.post(action);
        }
    }

    /**
     * Names used as bundle keys by newInstance and getArgString.
     */
    protected enum args {title, module}
}
