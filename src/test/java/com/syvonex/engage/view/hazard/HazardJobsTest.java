/*
 * End-to-end Robolectric tests drive hazard capture, the hazard and attachment sync chain, and the
 * attachment job services inside one process, then check the DAO singletons and view state. Each
 * test signs in or seeds local rows, and acts either through views or by posting sync tasks on the
 * SingleThreadDispatcher. It then polls with until, which idles the main looper, until the
 * expected stored state appears or 30 seconds pass. Every activity opened through open is recorded
 * in opened and destroyed by close after the test. runJobs plays JobScheduler's part, and
 * setNetwork changes the active network's transports so network-dependent code can be steered.
 */
package com.syvonex.engage.view.hazard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.syvonex.engage.R;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.model.AttachmentDAO;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.EventDAO;
import com.syvonex.engage.model.Tag;
import com.syvonex.engage.model.TagSelectionDataObject;
import com.syvonex.engage.modules.hazard.FetchAction;
import com.syvonex.engage.modules.hazard.FetchSIAction;
import com.syvonex.engage.modules.hazard.Hazard;
import com.syvonex.engage.modules.hazard.HazardSync;
import com.syvonex.engage.modules.hazard.HazardSynchroniserImpl;
import com.syvonex.engage.core.attachments.AttachmentDownloader;
import com.syvonex.engage.core.attachments.AttachmentSync;
import com.syvonex.engage.core.attachments.AttachmentSynchroniserImpl;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.HazardDAO;
import com.syvonex.engage.platform.SingleThreadDispatcher;
import com.syvonex.engage.platform.ctp.CTPSyncService;
import com.syvonex.engage.utils.NetworkHelperImpl;
import com.syvonex.engage.view.EngageApp;
import com.syvonex.engage.view.LoginActivity;
import com.syvonex.engage.view.MainActivity;
import com.syvonex.engage.view.MapPopupActivity;
import com.syvonex.engage.view.MultiSelectPopupActivity;
import com.syvonex.engage.view.widget.attachments.AttachmentEditActivity;
import com.syvonex.engage.view.widget.attachments.AttachmentWidgetFragment;
import com.syvonex.engage.view.widget.attachments.PDFRendererFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Observations through the app's screens and sync chain against the server's replacement (SeededApp). */
@RunWith(RobolectricTestRunner.class)
public class HazardJobsTest {
    /**
     * Folder UUIDs given to locally inserted hazards; the refusal test expects sync error 2 for
     * READ_ONLY_FOLDER, and uses DUBLIN for its conflict and delete cases.
     */
    private static final UUID READ_ONLY_FOLDER = UUID.fromString("78f9b90c-0403-5548-927d-78c49789286f"),
            DUBLIN = UUID.fromString("216c5d39-b122-5d2b-b316-1e344758673a");
    /**
     * The Robolectric application, cast to EngageApp wherever its preferences, credentials or
     * person store are needed.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every activity started through open, kept so close can destroy them after
     * each test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Test
    public void observationWithPdfAndLocationIsCapturedUploadedAndClosed() throws Exception {
        // Signing in returns the main screen, whose three pages and visible FAB are checked before
        // capture starts.
        MainActivity main = signIn("alice");
        assertEquals(3, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        // The first two services started after sign-in are kept as intents; runJobs matches each
        // job to one of them by component, so their order here does not decide which service runs.
        Intent downloader = shadowOf(app).getNextStartedService(), uploader = shadowOf(app).getNextStartedService();
        main.findViewById(R.id.fab).performClick();
        // The FAB only starts an intent; the detail screen is built from that intent and set up by
        // open.
        HazardDetailActivity detail = open(HazardDetailActivity.class, shadowOf(main).getNextStartedActivity());
        ((Spinner) ((ViewGroup) detail.findViewById(R.id.tag_module)).getChildAt(1)).setSelection(1);
        ((Spinner) ((ViewGroup) detail.findViewById(R.id.tag_category)).getChildAt(1)).setSelection(1);
        ((TextView) ((ViewGroup) detail.findViewById(R.id.tag_location)).getChildAt(2)).setText("Car park");
        // A random suffix makes the description unique, so find matches only this hazard even if
        // other rows share the DAO.
        String details = "Cable across walkway " + UUID.randomUUID();
        ((TextView) detail.findViewById(R.id.edit_details)).setText(details);
        // Storage permissions are needed before the attachment widget accepts a file, and location
        // before the map picker is used.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The PDF is 20000 zero bytes; the download check below compares the restored file's
        // length against that same number.
        for (Object f : detail.getSupportFragmentManager().getFragments())
            if (f instanceof AttachmentWidgetFragment)
                ((AttachmentWidgetFragment) f).addAttachment(new ByteArrayInputStream(new byte[20000]), "application/pdf", "report.pdf");

        // Location from the map picker; no internet transport, so the static map asks no outside host.
        setNetwork();
        // The GPS icon starts MapPopupActivity, which open builds from the intent the detail
        // screen started.
        detail.findViewById(R.id.img_gps).performClick();
        MapPopupActivity map = open(MapPopupActivity.class, shadowOf(detail).getNextStartedActivity());
        ((TextView) map.findViewById(R.id.ui_map_latitude)).setText("53.35");
        ((TextView) map.findViewById(R.id.ui_map_longitude)).setText("-6.26");
        map.findViewById(R.id.ui_map_ok).performClick();
        // Robolectric does not route results between separately built activities, so the map's
        // result code and intent are handed to the detail screen by hand.
        shadowOf(detail).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // The test waits for the static map view to get a ColorDrawable background, and only then
        // puts Wi-Fi back.
        until(() -> detail.findViewById(R.id.img_gps_static_map).getBackground() instanceof ColorDrawable);
        // Wi-Fi is restored so the submit below can reach the server.
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI);

        detail.findViewById(R.id.btn_submit).performClick();
        // The "OBS-" reference is assigned by the server, so this condition holds only once the
        // capture has been accepted and stored back.
        until(() -> find(details) != null && find(details).getReference().startsWith("OBS-"));
        Hazard hazard = find(details);
        // The latitude typed into the map popup must be stored exactly, hence the zero tolerance.
        assertEquals(53.35, hazard.getLatitude(), 0);
        // The PDF is listed among getImageAttachments, and it is the only attachment, so index 0
        // is it.
        Attachment pdf = hazard.getImageAttachments().get(0);
        // Capture scheduled an upload job; running it should bring the attachment to UploadDone.
        runJobs(downloader, uploader);
        until(() -> AttachmentDAO.getInstance().fetchOne(pdf.getUUID().toString()).getStatus() == Attachment.Status.UploadDone);
        // A PDF is fetched back when its local file is missing.
        assertTrue(app.getFileStreamPath(pdf.getUUID().toString()).delete());
        AttachmentDAO.getInstance().setStatus(pdf.getUUID().toString(), Attachment.Status.ReadyForDownload);
        SingleThreadDispatcher dispatcher = SingleThreadDispatcher.getInstance(app);
        dispatcher.post(new AttachmentSync(attachments(), dispatcher, AttachmentDAO.getInstance()));
        runJobs(downloader, uploader);
        // Both the full 20000-byte length and DownloadDone are required, so a partly written file
        // does not pass.
        until(() -> app.getFileStreamPath(pdf.getUUID().toString()).length() == 20000
                && AttachmentDAO.getInstance().fetchOne(pdf.getUUID().toString()).getStatus() == Attachment.Status.DownloadDone);

        // The list shows it, and the search filter narrows it to its reference.
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The list fills asynchronously; the filter is applied only once it holds at least one
        // row.
        until(() -> list.getAdapter().getItemCount() >= 1);
        for (Object f : main.getSupportFragmentManager().getFragments())
            if (f instanceof HazardListFragment)
                ((HazardListFragment) f).setFilter(hazard.getReference());
        // After filtering on the server reference, exactly this hazard is left.
        assertEquals(1, list.getAdapter().getItemCount());

        // Its stored point is drawn for a viewer without the location permission.
        setNetwork();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HazardDetailActivity viewer = open(HazardDetailActivity.class, HazardDetailActivity.createIntent(app, hazard.getUUID().toString()));
        until(() -> viewer.findViewById(R.id.img_gps_static_map).getVisibility() == View.VISIBLE);
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI);

        // Acknowledge (close) it: revision 2 with a "closed" event, accepted by the server.
        HazardDetailActivity view = open(HazardDetailActivity.class, HazardDetailActivity.createIntent(app, hazard.getUUID().toString()));
        view.findViewById(R.id.btn_acknowledge).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Revision 2, closed, and an empty queue status together show that the close event was
        // sent and accepted.
        until(() -> find(details).getRevision() == 2 && find(details).isClosed() && find(details).isQStatusNone());
    }

    @Test
    public void captureRefusalsOfferResubmitOrLocalDelete() throws Exception {
        // Bob signs in; the three hazards are then inserted only locally, so the next sync submits
        // each of them as a first capture.
        signIn("bob");
        Hazard denied = local("denied", READ_ONLY_FOLDER), conflict = local("conflict", DUBLIN), gone = local("deleted", DUBLIN);
        // Bumping to revision 2 before any revision 1 exists on the server makes that submission a
        // version conflict.
        conflict.setRevision(2);   // the server holds no revision 1
        HazardDAO.getInstance().replace(conflict, false);
        SingleThreadDispatcher dispatcher = SingleThreadDispatcher.getInstance(app);
        // A full HazardSync is posted on the dispatcher thread, and the until below waits for its
        // results.
        dispatcher.post(new HazardSync(new FetchAction.FetchInfo("all"), synchroniser(), dispatcher, HazardDAO.getInstance()));
        // Error codes 2 and 3 are the ones the later steps treat as access denied and version
        // conflict; the third hazard must sync with no error.
        until(() -> HazardDAO.getInstance().fetchOne(denied.getUUID()).getSyncError() == 2
                && HazardDAO.getInstance().fetchOne(conflict.getUUID()).getSyncError() == 3
                && HazardDAO.getInstance().fetchOne(gone.getUUID()).isQStatusNone());

        // Delete of a captured one: revision 2 marked deleted, removed once the server takes it.
        HazardDetailActivity g = open(HazardDetailActivity.class, HazardDetailActivity.createIntent(app, gone.getUUID().toString()));
        // Deleting asks for confirmation; the row disappears only after the server accepts the
        // deletion.
        g.findViewById(R.id.btn_delete_hazard).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> HazardDAO.getInstance().fetchOne(gone.getUUID()) == null);

        // Access denied on a first capture: submit again, with the folder choice shown.
        HazardDetailActivity d = open(HazardDetailActivity.class, HazardDetailActivity.createIntent(app, denied.getUUID().toString()));
        // A denied first capture can be submitted again, and the folder chooser is shown so
        // another folder can be picked.
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_submit).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.tag_folder).getVisibility());
        // Version conflict: only the local copy can be dropped.
        HazardDetailActivity c = open(HazardDetailActivity.class, HazardDetailActivity.createIntent(app, conflict.getUUID().toString()));
        // Retry is hidden for a conflict; removing the local copy deletes the row at once, since
        // the assert that follows does not wait.
        assertEquals(View.GONE, c.findViewById(R.id.btn_retry_sync).getVisibility());
        c.findViewById(R.id.btn_remove_local_copy).performClick();
        assertNull(HazardDAO.getInstance().fetchOne(conflict.getUUID()));
    }

    @Test
    public void fetchedBatchIsAppliedWholeAfterAnUnknownTag() {
        // The first hazard names a tag not known here; the next one is still stored, its reference as sent.
        String next = UUID.randomUUID().toString();
        CTPPacket reply = new CTPPacket();
        // The header is "{}" and the body is two hazards: the first names a module tag with a
        // fresh random UUID, and the second carries only an id and a reference.
        reply.fromJson("{}", "[{\"id\":\"" + UUID.randomUUID() + "\",\"tags\":[{\"type\":\"module\",\"id\":\"" + UUID.randomUUID()
                + "\"}]},{\"id\":\"" + next + "\",\"reference\":\"0042\"}]");
        // fromCTP is called directly on the test thread; the lookup right after it does not poll,
        // so the whole batch must be stored by the time fromCTP returns.
        new FetchSIAction(SingleThreadDispatcher.getInstance(app), "test", HazardDAO.getInstance(), DataProvider.GetMetadata(),
                ((EngageApp) app).getPersonStore(), EventDAO.getInstance(), AttachmentDAO.getInstance(), attachments()).fromCTP(reply);
        assertEquals("0042", HazardDAO.getInstance().fetchOne(UUID.fromString(next)).getReference());
    }

    @Test
    public void downloadFromAnUnreachableServerIsMarkedFailedAndEndsItsJob() {
        // An attachment of size 10 is stored as ReadyForDownload under a random owner, so the
        // downloader has a row to update.
        Attachment att = new Attachment(UUID.randomUUID(), UUID.randomUUID(), "image/jpeg", 10, Attachment.Status.ReadyForDownload);
        AttachmentDAO.getInstance().saveAssociated(att.getOwnerUUID(), Collections.singletonList(att));
        PersistableBundle extras = new PersistableBundle();
        // These extras keys are what the downloader job is given; port 1 on loopback refuses the
        // connection.
        extras.putString("ATT_UUID_KEY", att.getUUID().toString());
        extras.putString("ATT_LTOKEN_KEY", "token");
        extras.putString("ATT_ENDPOINT_KEY", "http://127.0.0.1:1");   // nothing listens there
        AttachmentDownloader service = Robolectric.buildService(AttachmentDownloader.class).create().get();
        // JobParameters is built through its hidden constructor with job id 1 and the extras, as
        // the scheduler would pass them.
        service.onStartJob(new JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null));
        // The download fails on a background thread; the test waits for the service to report the
        // job finished, then checks the stored status.
        until(() -> shadowOf(service).getIsJobFinished());
        assertEquals(Attachment.Status.DownloadFailed, AttachmentDAO.getInstance().fetchOne(att.getUUID().toString()).getStatus());
    }

    @Test
    public void jobsStillPendingFromAnEarlierProcessAreNotReplaced() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // The scheduler is emptied first, so the count below covers only the two uploads made
        // here.
        scheduler.cancelAll();
        // The private static singleton field is reached by reflection so it can be reset between
        // the two rounds.
        Field instance = AttachmentSynchroniserImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        for (int process = 0; process < 2; process++) {
            // With the singleton cleared, attachments() builds a new synchroniser, as a restarted
            // process would.
            instance.set(null, null);   // a new process makes a new synchroniser
            attachments().upload(app, new Attachment(UUID.randomUUID(), UUID.randomUUID(), "image/jpeg", 10, Attachment.Status.ReadyForUpload));
        }
        // Two pending jobs mean the second synchroniser scheduled its upload without cancelling
        // the one left by the first.
        assertEquals(2, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void attachmentViewsShowEachItemsOwnKindAndKeepRemovals() throws Exception {
        MainActivity main = signIn("alice");
        main.findViewById(R.id.fab).performClick();
        HazardDetailActivity detail = open(HazardDetailActivity.class, shadowOf(main).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If several attachment widgets were present, the last one found would be used.
        AttachmentWidgetFragment widget = null;
        for (Object f : detail.getSupportFragmentManager().getFragments())
            if (f instanceof AttachmentWidgetFragment)
                widget = (AttachmentWidgetFragment) f;
        // A video is added first and the PDF second, so positions 0 and 1 are video then PDF.
        widget.addAttachment(new ByteArrayInputStream(new byte[20000]), "video/mp4", "clip.mp4");
        widget.addAttachment(new ByteArrayInputStream(new byte[20000]), "application/pdf", "report.pdf");
        // A thumbnail row that showed the video shows no video overlay for the PDF.
        RecyclerView list = widget.requireView().findViewById(R.id.recycler_view);
        // One holder, view type 0, is bound to the video and then reused for the PDF, so any
        // overlay left from the first bind would show.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.text_and_icon_video_overlay).getVisibility());

        // Each UUID serves as both the attachment id and its owner id.
        UUID pdf = UUID.randomUUID(), image = UUID.randomUUID();
        ArrayList<Attachment> pages = new ArrayList<>(Arrays.asList(
                new Attachment(pdf, pdf, "application/pdf", "a.pdf", 0, Attachment.Status.DownloadDone),
                new Attachment(image, image, "image/jpeg", "b.jpg", 0, Attachment.Status.DownloadDone)));
        // The edit pager opens on index 0 (the PDF); the last argument is passed as true.
        ActivityController<AttachmentEditActivity> pager = Robolectric.buildActivity(AttachmentEditActivity.class,
                AttachmentEditActivity.createIntent(app, pages, 0, true)).setup();
        // Added to opened so close destroys it with the other screens.
        opened.add(pager);
        shadowOf(Looper.getMainLooper()).idle();
        // The pager's first child is cast to the RecyclerView that holds its pages.
        RecyclerView shown = (RecyclerView) ((ViewGroup) pager.get().findViewById(R.id.viewpager)).getChildAt(0);
        RecyclerView.ViewHolder page = shown.findViewHolderForAdapterPosition(0);
        // The PDF page bound again holds one PDF view, and once bound to the image it hides it.
        shown.getAdapter().bindViewHolder(page, 0);
        shadowOf(Looper.getMainLooper()).idle();
        int pdfs = 0;
        for (Object f : pager.get().getSupportFragmentManager().getFragments())
            if (f instanceof PDFRendererFragment)
                pdfs++;
        assertEquals(1, pdfs);
        shown.getAdapter().bindViewHolder(page, 1);
        // Once the same page is bound to the image, its third child, which holds the PDF view, is
        // no longer visible.
        assertNotEquals(View.VISIBLE, ((ViewGroup) page.itemView).getChildAt(2).getVisibility());

        // A removal outlives the screen being recreated (a rotation) and is returned on leaving.
        pager.get().onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Recreating the activity stands for a rotation; the removal must survive it and come back
        // in the "removed" result when leaving.
        pager.recreate();
        pager.get().onBackPressed();
        ArrayList<Attachment> removed = shadowOf(pager.get()).getResultIntent().getParcelableArrayListExtra("removed");
        assertEquals(1, removed.size());
        assertEquals(pdf, removed.get(0).getUUID());
    }

    /**
     * Builds a hazard with only a description, a location label and a folder, and inserts it; the
     * returned object is what callers use for its UUID and revision.
     */
    private static Hazard local(String description, UUID folder) {
        Hazard h = new Hazard();
        h.setDescription(description);
        h.setLocationLabel("Workshop");
        h.setFolder(folder);
        h.insert(HazardDAO.getInstance());
        return h;
    }

    /**
     * Builds the hazard synchroniser from the app's singletons, with a CTPSyncService pointed at
     * the host name in the user's preferences.
     */
    private HazardSynchroniserImpl synchroniser() {
        EngageApp a = (EngageApp) app;
        SingleThreadDispatcher dispatcher = SingleThreadDispatcher.getInstance(app);
        return HazardSynchroniserImpl.getInstance(CTPSyncService.getInstance(dispatcher, a.getUserPreferences().getHostName(), a.getCredProvider(),
                NetworkHelperImpl.getInstance()), dispatcher, HazardDAO.getInstance(), EventDAO.getInstance(), a.getPersonStore(),
                AttachmentDAO.getInstance(), attachments());
    }

    @Test
    public void classificationPopupOpensWithNoSelection() {
        // One selectable tag, so the popup has something it could select.
        ArrayList<TagSelectionDataObject> items = new ArrayList<>(List.of(new Tag(UUID.randomUUID().toString(), "Near miss")));
        MultiSelectPopupActivity popup = open(MultiSelectPopupActivity.class, MultiSelectPopupActivity.createIntent(app, R.string.classification, null, items));
        // Pressing set without touching any item must return an empty list, not null.
        popup.findViewById(R.id.btn_ms_set).performClick();
        assertEquals(List.of(), shadowOf(popup).getResultIntent().getStringArrayListExtra(MultiSelectPopupActivity.POPUP_RESULT));
    }

    /**
     * The attachment synchroniser singleton; after the reflection reset above it is built afresh
     * from the app's preferences and credentials.
     */
    private AttachmentSynchroniserImpl attachments() {
        return AttachmentSynchroniserImpl.getInstance(((EngageApp) app).getUserPreferences(), ((EngageApp) app).getCredProvider());
    }

    /**
     * The password is the user name plus "-pass"; the login counts as accepted once the login
     * screen starts its next activity.
     */
    private MainActivity signIn(String user) {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((TextView) login.findViewById(R.id.edt_username)).setText(user);
        ((TextView) login.findViewById(R.id.edt_password)).setText(user + "-pass");
        login.findViewById(R.id.btn_login).performClick();
        until(() -> shadowOf(login).peekNextStartedActivity() != null);
        // MainActivity is built from the very intent the login started.
        return open(MainActivity.class, shadowOf(login).getNextStartedActivity());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The screens go as they would with the process: their receivers stay out of later tests. */
    @After
    public void close() {
        // Each screen recorded by open is destroyed after the test.
        for (ActivityController<?> controller : opened)
            controller.destroy();
    }

    private static Hazard find(String description) {
        // Returns the first hazard from fetchAll(1, 1) whose description matches exactly, or null;
        // callers poll it, so a null means not yet stored.
        for (Hazard h : HazardDAO.getInstance().fetchAll(1, 1))
            if (h.getDescription().equals(description))
                return h;
        return null;
    }

    /**
     * With no arguments the capabilities have no transports, which is how the tests cut the
     * network; pass TRANSPORT_WIFI to restore it.
     */
    private void setNetwork(int... transports) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int t : transports)
            shadowOf(caps).addTransportType(t);
        // The new capabilities replace those of the current active network in the shadow
        // ConnectivityManager.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the scheduled attachment jobs as JobScheduler would, on the services started with the app's messenger. */
    private void runJobs(Intent... started) throws Exception {
        // Fails through until if no job is ever scheduled within 30 seconds.
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        until(() -> !scheduler.getAllPendingJobs().isEmpty());
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Each job is cancelled before it is run, so a later runJobs call does not run it
            // again; a job that matches no started intent is dropped without running.
            scheduler.cancel(job.getId());
            for (Intent intent : started)
                if (intent.getComponent().equals(job.getService())) {
                    // The service is built from its started intent, so it gets the app's
                    // messenger, and it receives startCommand before onStartJob is called with the
                    // job's id and extras.
                    JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class), intent)
                            .create().startCommand(0, 1).get();
                    service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
                }
        }
    }

    /**
     * Polls every 50 ms against a 30000 ms deadline, idling the main looper each time so posted UI
     * work runs while background threads move on.
     */
    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each wait, so a condition that never holds fails
            // after about 30 seconds.
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked, because BooleanSupplier callers cannot
                // declare InterruptedException.
                throw new RuntimeException(e);
            }
        }
    }
}
