/*
 * The main signed-in screen: a swipeable set of list pages, one per enabled feature, plus a
 * navigation drawer, search, sort and a create button that forwards to the current page. If the
 * user is not signed in, onCreate redirects to login and returns early, leaving the drawer, pager
 * and sync helpers null; teardown code null-checks for that case. Sync results arrive through
 * local broadcast receivers and come back through onDataSyncCompleted and onDataSyncError, which
 * refresh the page whose module channel matches the action. Push messages of type mailbox_waiting
 * set a preference flag and may start a mailbox fetch.
 */
package com.syvonex.engage.view;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.syvonex.engage.R;
import com.syvonex.engage.core.CuanPushMessage;
import com.syvonex.engage.core.attachments.AttachmentDownloader;
import com.syvonex.engage.core.attachments.AttachmentUploader;
import com.syvonex.engage.core.masterdata.LookupStoreImpl;
import com.syvonex.engage.core.masterdata.MasterDataSynchroniserImpl;
import com.syvonex.engage.core.person.PersonStore;
import com.syvonex.engage.core.preferences.PreferencesStore;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.core.user.CredStore;
import com.syvonex.engage.core.user.UserDetailsStore;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.DocumentDAO;
import com.syvonex.engage.modules.Module;
import com.syvonex.engage.platform.HazardDAO;
import com.syvonex.engage.platform.SingleThreadDispatcher;
import com.syvonex.engage.platform.ctp.CTPSyncService;
import com.syvonex.engage.utils.NetworkHelperImpl;
import com.syvonex.engage.utils.SnackbarHelper;
import com.syvonex.engage.view.document.DocumentListFragment;
import com.syvonex.engage.view.hazard.HazardListFragment;
import com.syvonex.engage.view.incident.IncidentListFragment;
import com.syvonex.engage.view.receivers.AttachmentMessageHandler;
import com.syvonex.engage.view.receivers.DataSyncReceiver;
import com.syvonex.engage.view.receivers.Mailbox;
import com.syvonex.engage.view.receivers.ReAuthenticate;
import com.syvonex.engage.view.receivers.SyncAll;
import com.syvonex.engage.view.zendesk.HelpActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.heapanalytics.android.Heap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends EsActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Maps each sync broadcast action to the channel label used in onDataSyncError messages; an
     * action that is not listed gets an empty label.
     */
    private final static Map<String, String> channelMap = new HashMap<String, String>() {
        {
            put("com.syvonex.engage.HAZARD_SYNC_SERVICE", "Observation");
            put("com.syvonex.engage.INCIDENT_SYNC_SERVICE", "Incident");
            put("com.syvonex.engage.PERMIT_NOTIFY_CHANNEL", "Permit");
        }
    };

    private static final int SETTINGS_ACTIVITY = 2;

    private DrawerLayout drawer;
    private EngageApp app;
    private UserPreferences prefs;
    private CredProvider credProvider;
    private CredStore credStore;
    private PreferencesStore preferencesStore;
    private PushIntentReceiver pushIntentReceiver;
    /**
     * Stays null until registerReceivers runs, and unregisterReceivers sets it back to null, so
     * the null checks there can tell whether registration ever happened.
     */
    private DataSyncReceiver dataSyncReceiver = null;
    private AttachmentSyncReceiver attachmentSyncReceiver = null;
    private ReAuthenticate reAuthenticate;
    private Mailbox mailbox;
    private SyncAll syncAll;
    /**
     * Holds one fragment per enabled feature, in the order hazard, incident, permit. A ViewPager
     * position is used directly as an index for getModule and getItem.
     */
    EsFragmentPagerAdapter mPageAdapter;
    ViewPager mViewPager;
    private PersonStore personStore;
    private AttachmentMessageHandler mHandler;
    private CoordinatorLayout rootView;
    /**
     * Created only at the end of onCreate; refreshData stops it when a sync result arrives.
     */
    private SwipeToRefresh swipeToRefresh = null;
    private ActivityResultLauncher<Intent> launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        app = (EngageApp) getApplication();
        prefs = app.getUserPreferences();
        preferencesStore = app.getPreferencesStore();

        // app init theme
        app.setTheme(R.style.AppTheme);

        //Set fragment view theme
        setTheme(R.style.AppTheme_NoActionBar);

        // Both setTheme calls come before super.onCreate and setContentView so that the inflated
        // layout picks up the no-action-bar theme.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        rootView = findViewById(R.id.root_layout);
        credProvider = app.getCredProvider();
        credStore = app.getCredStore();
        personStore = app.getPersonStore();

        // Registered before the signed-in check because the Activity Result API needs registration
        // before the activity reaches STARTED. The callback passes only the result code on.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onActivityResultOperations(result.getResultCode()));

        // On this path only the fields assigned above are set, yet onDestroy still runs, which is
        // why its cleanup checks each receiver and helper for null.
        if (!credProvider.SignedIn()) {
            // redirect to login screen
            this.startActivity(new Intent(this, prefs.getLoginActivity()));
            this.finish();
            return;
        }

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.open_navigation_drawer, R.string.close_navigation_drawer);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        setNavigationView(app.getUserDetailsStore());

        //Initialise ViewPager
        mViewPager = findViewById(R.id.viewpager);

        // The order of the addFragment calls sets the tab order. The hazard flag is read without
        // the preferences store, unlike the other two features.
        mPageAdapter = new EsFragmentPagerAdapter(getSupportFragmentManager());
        if (prefs.getHazardFeature()) {
            HazardListFragment hazardListFragment = HazardListFragment.newInstance(getString(R.string.hazards), "observation");
            mPageAdapter.addFragment(hazardListFragment);
        }

        if (prefs.getIncidentFeature(preferencesStore)) {
            IncidentListFragment incidentsListFragment = IncidentListFragment.newInstance(getString(R.string.incidents), "incident");
            mPageAdapter.addFragment(incidentsListFragment);
        }

        if (prefs.getPermitFeature(preferencesStore)) {
            DocumentListFragment documentListFragment = DocumentListFragment.newInstance(getString(R.string.permits), "ptw");
            mPageAdapter.addFragment(documentListFragment);
        }
        mViewPager.setAdapter(mPageAdapter);
        // A limit equal to the page count keeps every page's fragment alive instead of only its
        // neighbours, so refreshes and filters sent to any index reach a live fragment.
        mViewPager.setOffscreenPageLimit(mPageAdapter.getCount());

        // The first page is shown without a page-change callback, so its FAB is set here; with a
        // single page the title is set here too; with zero pages the tab bar is hidden and the FAB
        // keeps its layout state.
        if (mPageAdapter.getCount() > 0)
            this.setFab(this.mPageAdapter.getModule(0));
        // With exactly one page the title is fixed and no listener is needed. With zero pages or
        // two or more, the listener below updates the FAB on each swipe.
        if (mPageAdapter.getCount() == 1) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(mPageAdapter.getPageTitle(0));
        } else {
            mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Guards against a position at or beyond the adapter's count before the module
                    // is looked up.
                    if (position < MainActivity.this.mPageAdapter.getCount()) {
                        Module module = MainActivity.this.mPageAdapter.getModule(position);
                        setFab(module);
                    }
                }
            });
        }

        setToolbarBehaviour(mPageAdapter.getCount());

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> onFabClicked());

        // Get token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // The token request finishes asynchronously; on failure the token is only
                    // logged and no stored value is replaced.
                    if (!task.isSuccessful()) {
                        Log.w("FCM", "getInstanceId failed", task.getException());
                        return;
                    }
                    // Store the FCM registration token
                    credStore.storeResource(task.getResult());
                });

        // Must run before processPushMessages, which uses mailbox, and before any settings result,
        // whose handler uses syncAll; both are created inside registerReceivers.
        registerReceivers();

        pushIntentReceiver = new PushIntentReceiver();

        // For an ordered broadcast, priority 1 ranks this receiver ahead of default-priority ones,
        // and its abortBroadcast call stops delivery to the receivers after it while this activity
        // is registered.
        IntentFilter filter = new IntentFilter("com.syvonex.engage.core.CuanPushMessage.INTENT_ACTION");
        filter.setPriority(1);
        // Unlike the sync receivers, this one is registered on the context rather than through
        // LocalBroadcastManager, and onDestroy releases it.
        registerReceiver(pushIntentReceiver, filter);

        TextView privacyPolicy = findViewById(R.id.privacy_policy);
        TextView termsConditions = findViewById(R.id.terms_conditions);

        privacyPolicy.setOnClickListener(v -> startActivity(WebViewActivity.createIntent(MainActivity.this,
                "https://www.company.example/privacy-policy")));
        termsConditions.setOnClickListener(v -> startActivity(WebViewActivity.createIntent(MainActivity.this,
                "https://www.company.example/terms-conditions")));

        // One Messenger is shared by the download and upload services, so replies from both arrive
        // at the same handler.
        mHandler = new AttachmentMessageHandler(this, this.credProvider);
        Messenger messenger = new Messenger(mHandler);
        Intent dnldIntent = new Intent(this, AttachmentDownloader.class);
        dnldIntent.putExtra("MESSENGER_INTENT_KEY", messenger);
        startService(dnldIntent);

        Intent updlIntent = new Intent(this, AttachmentUploader.class);
        updlIntent.putExtra("MESSENGER_INTENT_KEY", messenger);
        startService(updlIntent);

        // Replays messages stored while the activity was not listening. Passing foreground=false
        // sets the mailbox flag but never starts an immediate fetch.
        processPushMessages(prefs.retrieveFCMReceived(), false);

        swipeToRefresh = new SwipeToRefresh(this,
                findViewById(R.id.swipeRefresh));
        swipeToRefresh.start();
    }

    /**
     * The button is shown and enabled only when a module exists and the metadata grants submit
     * capability for its legacy id. Otherwise it is GONE, so it takes no layout space.
     */
    private void setFab(Module module) {
        boolean createVisible = module != null &&
                DataProvider.GetMetadata().HasSubmitCapability(module.getLegacyId());

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setVisibility(createVisible ? View.VISIBLE : View.GONE);
        fab.setEnabled(createVisible);
    }

    /**
     * Routes the tap to the fragment of the visible page; the isFinishing check skips taps that
     * arrive during teardown. Every page is assumed to be an EsDataListFragment.
     */
    private void onFabClicked() {
        if (!isFinishing()) {
            EsDataListFragment fragment = (EsDataListFragment) mPageAdapter.getItem
                    (mViewPager.getCurrentItem());
            fragment.onFabClicked();
        }
    }

    /**
     * With 0 or 1 pages the tabs are hidden and the toolbar keeps its layout scroll flags. With 2
     * or 3 pages the tabs are fixed, and from 4 pages up they scroll, for example 4 pages gives
     * MODE_SCROLLABLE.
     */
    private void setToolbarBehaviour(int pageCount) {

        TabLayout tabLayout = findViewById(R.id.tabs);
        ViewPager vp = findViewById(R.id.viewpager);

        if (pageCount > 1) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();

            // SCROLL with ENTER_ALWAYS makes the toolbar scroll away with the list and reappear as
            // soon as the user scrolls back up.
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            tabLayout.setupWithViewPager(vp);
            tabLayout.setVisibility(View.VISIBLE);

            if (pageCount > 3)
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Fills the drawer header with the user's name, job title and email, and makes this activity
     * handle drawer item taps.
     */
    private void setNavigationView(UserDetailsStore userDetailsStore) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);

        setTextView(headerView, R.id.nav_name, userDetailsStore.getFirstName());
        setTextView(headerView, R.id.nav_surname, userDetailsStore.getLastName());
        setTextView(headerView, R.id.nav_position, userDetailsStore.getJobTitle());
        setTextView(headerView, R.id.nav_email, userDetailsStore.getEmailAddress());
    }

    /**
     * Skips header layouts that lack a given view instead of failing on a missing id.
     */
    private void setTextView(View view, int resId, String text) {
        TextView textView = view.findViewById(resId);
        if (textView != null)
            textView.setText(text);
    }


    /**
     * Removes the pager fragments before recreating, so the new instance builds fresh pages from
     * the current preferences instead of having the FragmentManager restore the old ones.
     * commitAllowingStateLoss lets the removal go ahead even if state has already been saved.
     */
    @Override
    public void recreate() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mPageAdapter.getCount(); i++) {
            ft.remove(mPageAdapter.getItem(i));
        }

        ft.commitAllowingStateLoss();

        super.recreate();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The services, receivers and helpers are released before super.onDestroy.
        stopService(new Intent(this, AttachmentDownloader.class));
        unregisterReceivers();

        if (pushIntentReceiver != null) {
            unregisterReceiver(pushIntentReceiver);
            pushIntentReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise it sends the task to the background instead
        // of finishing, so this activity and its receivers stay alive.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The search view is bound to this activity's searchable configuration. Submitting a query
        // does nothing extra; each text change filters only the current page.
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Exclude the search field from Heap capture
        Heap.ignore(searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                EsDataListFragment fragment = (EsDataListFragment) mPageAdapter.getItem(
                        mViewPager.getCurrentItem()
                );

                if (fragment != null)
                    fragment.setFilter(newText);

                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Toggles the stored sort order, applies the new value to both DAO singletons, then
        // refreshes every page so each list re-queries with it.
        if (item.getItemId() == R.id.action_sort) {

            int order = prefs.toggleSortOrderHazards();

            HazardDAO.getInstance().setSortOrder(order);
            DocumentDAO.getInstance().setSortOrder(order);

            for (int i = 0; i < mPageAdapter.getCount(); i++) {
                EsDataListFragment fragment = (EsDataListFragment) mPageAdapter.getItem(i);
                if (fragment != null)
                    fragment.refreshData();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs for any result returned by the settings screen, not only a changed one. It reapplies
     * the sort settings and sync frequency and recreates the activity only when the theme changed.
     */
    protected void onActivityResultOperations(int result_code) {

        //prefs are saved in an external activity - after changing a setting,
        //return here to update the list
        HazardDAO.getInstance().setSort(prefs.getSortByHazards(), prefs.getSortOrderHazards());
        DocumentDAO.getInstance().setSort(prefs.getSortByHazards(), prefs.getSortOrderHazards());

        syncAll.updateSync(this, prefs.getSyncFrequency());

        // SettingsActivity launched to change app theme
        // Rather than expecting the current activity to change themes we recreate it.
        if (result_code == SettingsActivity.AppThemeChanged)
            this.recreate();
    }


    @Override
    @SuppressWarnings("StatementWithEmptyBody")
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            launcher.launch(intent);
        } else if (id == R.id.nav_logout) {
            // The confirmation text depends on whether unsynced data exists, so the user is warned
            // before signing out with pending changes.
            confirmLogout(DataProvider.Unsynced() ? R.string.unsync_signout : R.string.please_confirm_signout);
        } else if (id == R.id.nav_help) {
            this.startActivity(new Intent(this, HelpActivity.class));
        }

        // The drawer closes after any item, including ids not handled above.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Clears the analytics identity, signs out, and goes to the login screen; finishing then leads
     * to onDestroy and its teardown.
     */
    private void logout() {
        //Register logout with heap
        Heap.resetIdentity();

        ((EngageApp) getApplication()).getCredStore().signOut();

        // redirect to login screen
        this.startActivity(new Intent(this, prefs.getLoginActivity()));
        this.finish();
    }


    /**
     * The isFinishing check avoids showing a dialog on an activity that is going away. Confirm
     * logs out and cancel just dismisses.
     */
    void confirmLogout(int msg) {

        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
            builder.setMessage(msg);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.confirm, (dialog, id) -> {
                logout();
            });

            builder.setNeutralButton(R.string.cancel, (dialog, id) -> {
                //do nothing
            });

            AlertDialog logOutConfirmationDialog = builder.create();

            if (logOutConfirmationDialog != null) {
                // The message view is looked up only after show(), because the dialog's content
                // views do not exist before then.
                logOutConfirmationDialog.show();
                TextView message = logOutConfirmationDialog.
                        findViewById(android.R.id.message);
                if (message != null)
                    message.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Handles live push intents while this activity is registered and feeds each message into
     * processPushMessages as a foreground message.
     */
    private class PushIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Aborts first, so the broadcast is consumed even when the extras or the message are
            // missing.
            abortBroadcast();
            final Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            CuanPushMessage cuanPushMessage = bundle.getParcelable("CUAN_PUSH_MESSAGE_KEY");
            if (cuanPushMessage == null) {
                return;
            }
            processPushMessages(Arrays.asList(cuanPushMessage), true);
        }
    }

    /**
     * Only the mailbox_waiting type, matched case-insensitively, is acted on. The flag is always
     * set, while a fetch needs both a foreground message and a network that the Wi-Fi-only setting
     * allows.
     */
    private void processPushMessages(List<CuanPushMessage> msgs, boolean foreground) {
        for (CuanPushMessage msg : msgs) {
            if (msg.getMsg_type().equalsIgnoreCase("mailbox_waiting")) {
                prefs.setMailboxWaiting(true);
                if (foreground && NetworkHelperImpl.getInstance().isDataSyncNetworkAvailable(
                        prefs.isSyncWifiOnly())) {
                    mailbox.fetch();
                }
            }
        }
    }

    /**
     * The getInstance calls obtain the shared sync service and master-data synchroniser wired to
     * this host, credentials and dispatcher; the synchroniser's return value is not kept.
     */
    private void registerReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        SingleThreadDispatcher std = SingleThreadDispatcher.getInstance(this);
        CTPSyncService ctpSyncService = CTPSyncService.getInstance(std, prefs.getHostName(),
                this.credProvider, NetworkHelperImpl.getInstance());
        MasterDataSynchroniserImpl.getInstance(ctpSyncService, std,
                LookupStoreImpl.getInstance());

        dataSyncReceiver = new DataSyncReceiver(this);
        IntentFilter filter = new IntentFilter();
        // The hazard action is always included. The incident and permit actions are added under
        // the same feature checks that decide their pages.
        filter.addAction("com.syvonex.engage.HAZARD_SYNC_SERVICE");
        if (prefs.getIncidentFeature(preferencesStore)) {
            filter.addAction("com.syvonex.engage.INCIDENT_SYNC_SERVICE");
        }
        if (prefs.getPermitFeature(preferencesStore)) {
            filter.addAction("com.syvonex.engage.PERMIT_NOTIFY_CHANNEL");
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(dataSyncReceiver, filter);

        attachmentSyncReceiver = new AttachmentSyncReceiver();
        IntentFilter attachmentFilter = new IntentFilter("com.syvonex.engage.ATTACHMENT_SYNC_SERVICE");
        attachmentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(attachmentSyncReceiver, attachmentFilter);

        // All three helpers share one dispatcher, and Mailbox and SyncAll also share the sync
        // service. SyncAll also receives the mailbox, so the mailbox must be created first.
        // unregisterReceivers closes each helper.
        reAuthenticate = new ReAuthenticate(this, std, this.credProvider, this.credStore, prefs);
        mailbox = new Mailbox(this, std, ctpSyncService, prefs);
        syncAll = new SyncAll(this, std, ctpSyncService, credProvider, mailbox,
                personStore, preferencesStore, prefs);
    }

    /**
     * Each step is guarded by a null check, so this also runs after an early return from onCreate
     * and does no work twice.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        if (dataSyncReceiver != null) {
            lbm.unregisterReceiver(dataSyncReceiver);
            dataSyncReceiver = null;
        }

        if (attachmentSyncReceiver != null) {
            lbm.unregisterReceiver(attachmentSyncReceiver);
            attachmentSyncReceiver = null;
        }

        if (syncAll != null)
            syncAll.close(this);

        if (mailbox != null)
            mailbox.close(this);

        if (reAuthenticate != null)
            reAuthenticate.close(this);
    }

    /**
     * A null or empty channel returns without stopping the refresh indicator. Otherwise only the
     * first page whose module channel equals the action is refreshed. For example, the incident
     * sync action refreshes the incident page and stops there.
     */
    private void refreshData(String channel) {
        if (isFinishing() || channel == null || channel.isEmpty()) {
            return;
        }
        swipeToRefresh.stop();
        for (int i = 0; i < mPageAdapter.getCount(); i++) {
            Module module = mPageAdapter.getModule(i);
            if (module != null && module.getChannel().equals(channel)) {
                EsDataListFragment fragment = (EsDataListFragment) mPageAdapter.getItem(i);
                fragment.refreshData();
                break;
            }
        }
    }

    /**
     * Users who sign in by SSO or in kiosk mode are logged out and sent to login; other login
     * methods get an in-place re-authentication.
     */
    public void reAuthenticate() {
        LoginMethod loginMethod = prefs.getLoginMethod();

        if (loginMethod == LoginMethod.sso || loginMethod == LoginMethod.kiosk)
            logout();
        else
            reAuthenticate.start();
    }

    public void onDataSyncCompleted(String channel) {
        refreshData(channel);
    }

    /**
     * The page is refreshed even on error. With params, the message is the label, a space, the
     * error text, then the first param in brackets; for the incident action that reads "Incident
     * <error>(<param>)". An unlisted channel starts the message with a lone space. Without params,
     * only the error text is shown.
     */
    public void onDataSyncError(String channel, int errorId, String... params) {
        refreshData(channel);

        String channelName = channelMap.getOrDefault(channel, "");
        String errorStr = getString(errorId);

        if (params.length > 0)
            SnackbarHelper.showSnackbar(rootView, channelName + " " + errorStr + "(" + params[0] +
                    ")");
        else
            SnackbarHelper.showSnackbar(rootView, errorStr);
    }

    /**
     * Refreshes attachment media across all pages when an upload or download broadcast reports
     * success.
     */
    private class AttachmentSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Ignore this code if the activity that the Intent is going to be delivered to is no longer running
            if (isFinishing() || isDestroyed()) {
                return;
            }

            try {
                // Check for an error code
                int errCode = intent.getIntExtra("error_code", 0);

                // A missing error_code extra reads as 0, so the broadcast is treated as a success.
                if (errCode == 0) {
                    // UUID.fromString throws NullPointerException when att_uuid is missing and
                    // IllegalArgumentException when it is malformed; both are caught below, so no
                    // page is refreshed.
                    UUID att = UUID.fromString(
                            intent.getStringExtra("att_uuid"));

                    // Pass the attachment uuid to all fragments in our view pager, so they can update their views.
                    for (int i = 0; i < mPageAdapter.getCount(); i++) {
                        // Every page gets the UUID, because the attachment is not tied to a known
                        // page; each fragment decides whether it shows it.
                        EsDataListFragment fragment = (EsDataListFragment) mPageAdapter.getItem(i);
                        fragment.refreshMedia(att);
                    }
                }
            } catch (NullPointerException ignored) {
                // A missing uuid is ignored.
            } catch (IllegalArgumentException ignored) {
                // A malformed uuid is ignored.
            }
        }
    }
}
