/*
 * Application that creates the app-wide services once at process start and hands them out through
 * getters. onCreate runs in dependency order: preferences first, then credentials, stores and
 * image and support helpers, then the single-thread dispatcher and sync service, which both the
 * user-search repository and the AppConfig module registry take. One PrefsCredProvider object
 * serves as credential provider, credential store and user-details store, and one DAOPersonManager
 * serves as person provider and store. The SessionTimeout read by every EsActivity is created here
 * and stays null until onCreate has run.
 */
package com.syvonex.engage.view;

import android.app.Application;

import com.syvonex.engage.core.forms.FormStoreSQL;
import com.syvonex.engage.core.forms.IFlowStore;
import com.syvonex.engage.core.masterdata.LookupStoreImpl;
import com.syvonex.engage.core.permissions.PermissionStore;
import com.syvonex.engage.core.permissions.PermissionStoreImpl;
import com.syvonex.engage.core.person.PersonProvider;
import com.syvonex.engage.core.person.PersonStore;
import com.syvonex.engage.core.preferences.PreferencesStore;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.core.user.CredStore;
import com.syvonex.engage.core.user.UserDetailsStore;
import com.syvonex.engage.core.usersearch.PersonRepositoryImpl;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.modules.hazard.HazardStore;
import com.syvonex.engage.platform.DAOPersonManager;
import com.syvonex.engage.platform.HazardDAO;
import com.syvonex.engage.platform.PrefsCredProvider;
import com.syvonex.engage.platform.PrefsPreferencesStore;
import com.syvonex.engage.platform.SingleThreadDispatcher;
import com.syvonex.engage.platform.ctp.CTPSyncService;
import com.syvonex.engage.room.AppDatabase;
import com.syvonex.engage.utils.GlideHelper;
import com.syvonex.engage.utils.HeapHelper;
import com.syvonex.engage.utils.NetworkHelperImpl;
import com.syvonex.engage.view.zendesk.ZendeskHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class EngageApp extends Application {

    /**
     * Language code handed to the lookup store. It is fixed here rather than taken from the user
     * preferences.
     */
    private static final String defaultLang = "eng";
    UserPreferences preferences;
    PrefsCredProvider credProvider;
    DAOPersonManager personManager;
    HazardStore hazardStore;
    PreferencesStore preferencesStore;
    IFlowStore flowStore;
    PermissionStore permissionStore;
    SessionTimeout sessionTimeout = null;

    @Override
    public void onCreate() {

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        preferences = new UserPreferences(getBaseContext());
        preferences.setHostName(preferences.getHostName());

        DataProvider.initialize(this, preferences, this);
        // The returned store is dropped, so the call matters only for the instance it sets up with
        // the database and the default language.
        LookupStoreImpl.getInstance(AppDatabase.getInstance(this), defaultLang);

        credProvider = new PrefsCredProvider(this);
        hazardStore = HazardDAO.getInstance();
        personManager = DAOPersonManager.getInstance(
                preferences,
                credProvider,
                credProvider
        );
        preferencesStore = new PrefsPreferencesStore(this);
        permissionStore = PermissionStoreImpl.getInstance(AppDatabase.getInstance(this));
        flowStore = FormStoreSQL.getInstance();

        // Initialize Glide to fetch images from the configured S3P host
        GlideHelper.initialize(preferences.getS3PHostName(), this.credProvider);

        // Initialize Zendesk
        ZendeskHelper.initialize(this);

        // Shared by the sync service, the user-search repository and both module synchronisers
        // built in AppConfig.
        SingleThreadDispatcher dispatcher = SingleThreadDispatcher.getInstance(this);

        CTPSyncService syncService = CTPSyncService.getInstance(
                dispatcher,
                preferences.getHostName(),
                credProvider,
                NetworkHelperImpl.getInstance(this)
        );

        // Initialize the repository which provides the user search
        PersonRepositoryImpl.getInstance(
                syncService,
                dispatcher,
                AppDatabase.getInstance(this).personDao()
        );

        // Register the app modules
        AppConfig.initialize(dispatcher, syncService, credProvider, preferences);

        // Analytics start only when the user has allowed sending data, and an identity is attached
        // only for a signed-in user.
        if (preferences.getSendDataForAnalytics()) {
            HeapHelper.initialize(getApplicationContext());
            if (credProvider.SignedIn()) {
                HeapHelper.setIdentity(credProvider);
            }
        }

        // A signed-in user with a positive session timeout is signed out at every process start,
        // so such a session never outlives the process. A timeout of 0 or less keeps the sign-in.
        if (this.credProvider.SignedIn() && this.credProvider.getSessionTimeout() > 0) {
            getCredStore().signOut();
        }

        // Built after the sign-out above, as one instance that every EsActivity shares.
        this.sessionTimeout = new SessionTimeout();

        super.onCreate();
    }

    public UserPreferences getUserPreferences() {
        return preferences;
    }

    public CredProvider getCredProvider() {
        return credProvider;
    }

    public CredStore getCredStore() {
        // This getter, getCredProvider and getUserDetailsStore all return the same
        // PrefsCredProvider object, each under a different interface.
        return credProvider;
    }

    public UserDetailsStore getUserDetailsStore() {
        return credProvider;
    }

    public PersonProvider getPersonProvider() {
        return personManager;
    }

    public PersonStore getPersonStore() {
        return personManager;
    }

    public HazardStore getHazardStore() {
        return hazardStore;
    }

    public PreferencesStore getPreferencesStore() {
        return preferencesStore;
    }

    public IFlowStore getFlowStore() {
        return flowStore;
    }

    public PermissionStore getPermissionStore() {
        return permissionStore;
    }

    public SessionTimeout getSessionTimeout() {
        return sessionTimeout;
    }
}
