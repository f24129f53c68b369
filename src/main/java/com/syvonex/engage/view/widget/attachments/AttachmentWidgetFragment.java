/*
 * Shows a document's attachments in a horizontal list, with a hidden row of add buttons that each
 * start a picker, and keeps its own copy of the attachment list. initialize and setEnabled must be
 * called before the view is created, because onCreateView reads the flag and the list only once.
 * Pickers return imported streams through addAttachment, which stores each one in an app-private
 * file named by a fresh UUID, tells the listener and refreshes the adapter. Removals come either
 * by index or as a "removed" list returned to this fragment's launcher, and both paths notify the
 * listener before dropping the entry locally.
 */
package com.syvonex.engage.view.widget.attachments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonex.engage.R;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.utils.FileHelper;
import com.syvonex.engage.utils.PermissionsHelper;
import com.syvonex.engage.utils.SnackbarHelper;
import com.syvonex.engage.view.EngageApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AttachmentWidgetFragment extends Fragment implements AttachmentContainer {

    /**
     * Registered in onCreate, and its results go to onActivityResultOperations, which only looks
     * for a "removed" list; each picker gets its own launcher instead.
     */
    public ActivityResultLauncher<Intent> launcher;

    /**
     * Ordinals double as keys into pickers and as permission request codes, so CameraPicker is 0,
     * VideoPicker 1, GalleryPicker 2 and PDFPicker 3 in both places.
     */
    private enum ActionCode {
        CameraPicker,
        VideoPicker,
        GalleryPicker,
        PDFPicker,
        ImageViewer,
        PDFViewer,
        AttachmentViewer,
    }

    public interface Listener {
        void addAttachment(Attachment attachment);
        void removeAttachment(Attachment attachment);
    }

    /**
     * Read only while the view is built, so changing it afterwards does not re-enable buttons or
     * the adapter.
     */
    private boolean enabled = false;
    /**
     * initialize replaces this with a copy, so adding or removing here never changes the caller's
     * list.
     */
    private List<Attachment> attachments = new ArrayList<>();
    private SparseArray<AttachmentPicker> pickers;
    private boolean isLegacy = false;
    private LinearLayout attachmentAddButtons;
    private AttachmentAdapter adapter;
    private UUID docID;
    private Listener listener;

    /**
     * Mirrors the visibility of attachmentAddButtons; every path that hides the row also resets
     * this, so togglePickersVisibility flips the correct way.
     */
    private boolean arePickersVisible = false;

    public AttachmentWidgetFragment() { super(); }

    /**
     * Leaves isLegacy at its current value, which is false unless set earlier.
     */
    public void initialize(Listener listener, UUID docID, List<Attachment> attachments) {
        this.listener = listener;
        this.docID = docID;
        this.attachments = new ArrayList<>(attachments);
    }

    public void initialize(Listener listener, UUID docID, List<Attachment> attachments, boolean isLegacy) {
        this.listener = listener;
        this.docID = docID;
        this.attachments = new ArrayList<>(attachments);
        this.isLegacy = isLegacy;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because AndroidX requires result callbacks to be registered
        // before the fragment is started.
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onActivityResultOperations(result.getResultCode(), result.getData()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The credentials and host are handed to the image viewers so that thumbnails can be
        // fetched with an Authorization header.
        EngageApp engageApp = (EngageApp) requireActivity().getApplication();
        String JID = engageApp.getCredProvider().getJID();
        String token = engageApp.getCredProvider().getToken();
        String hostname = engageApp.getUserPreferences().getS3PHostName();

        Map<String, AttachmentViewer> viewerList = new HashMap<String, AttachmentViewer>();

        viewerList.put("image/*", new ImageViewer(hostname, JID, token));
        viewerList.put("video/*", new ImageViewer(hostname, JID, token));
        viewerList.put("application/pdf", new PDFViewer());

        View view = inflater.inflate(R.layout.attachment_widget_fragment, container, false);

        // Rebuilt on every view creation, so pickers and their buttons always belong to the
        // current view.
        pickers = new SparseArray<>();
        registerPicker(view, R.id.engage_img_pdf, ActionCode.PDFPicker.ordinal(), new PDFPicker(getContext(), this));
        registerPicker(view, R.id.engage_img_camera, ActionCode.CameraPicker.ordinal(), new CameraPicker(this));
        registerPicker(view, R.id.engage_img_video, ActionCode.VideoPicker.ordinal(), new VideoPicker(getContext(), this));
        registerPicker(view, R.id.engage_img_gallery, ActionCode.GalleryPicker.ordinal(), new GalleryPicker(getContext(), this));

        // The adapter receives the same list object, so later add and remove calls only need
        // notifyDataSetChanged.
        adapter = new AttachmentAdapter(this, viewerList, attachments, enabled);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        RecyclerView attachmentDisplayRecyclerView = view.findViewById(R.id.recycler_view);
        attachmentDisplayRecyclerView.setLayoutManager(linearLayoutManager);

        // pass in the data to an adapter
        attachmentDisplayRecyclerView.setAdapter(adapter);

        attachmentAddButtons = view.findViewById(R.id.attachment_add_buttons);
        // The add buttons start hidden and appear only through togglePickersVisibility.
        attachmentAddButtons.setVisibility(View.GONE);

        // set the legacy attachment text
        if(!enabled && attachments.size() == 0){
            TextView attachmentText = view.findViewById(R.id.attachment_text);
            if(isLegacy) attachmentText.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Stores the picker under action_code. When enabled, it gives the picker its own result
     * launcher with the picker as callback and starts it on click once storage access is granted.
     * When disabled, the button is simply turned off.
     */
    private void registerPicker(View view, int ResId, int action_code, AttachmentPicker picker) {

        // The fragment's getContext() can return null.
        // And if null we will not do the registration.
        if ( isDetached() || getContext() == null ) return;

        // Stored even when disabled, but such a picker has no launcher.
        pickers.put(action_code, picker);

        Button btn = view.findViewById(ResId);
        if( enabled ){
            picker.setLauncher(registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), picker));
            btn.setOnClickListener(v -> {
                // action_code goes to PermissionsHelper as the request code, so a later grant in
                // onRequestPermissionsResult can find this same picker.
                if( getContext() != null && PermissionsHelper.getAccessToExternalStorage(getContext(), this, action_code) ){
                    picker.startActivity(getContext());
                }
            });
        } else {
            btn.setEnabled(false);
        }
    }

    /*
     * Interface from AttachmentContainer
     */
    @Override
    public void addAttachment(final InputStream data, String mimetype, String filename) {

        // Early returns here leave the picker row as it is; only the paths after the try block
        // collapse it.
        if ( isDetached() || getContext() == null ) return;

        // Check that we do have access to the external storage
        if (PermissionsHelper.noAccessToExternalStorage(getContext())) {
            return;
        }

        try {
            // The same UUID serves as the attachment id and the local file name, which ties the
            // stored bytes to the record.
            UUID uuid = UUID.randomUUID();
            File imageFile = getContext().getFileStreamPath(uuid.toString());
            FileOutputStream imageOut = new FileOutputStream(imageFile);
            // When copyStream reports failure, nothing is added and no error is shown.
            if ( FileHelper.copyStream(data, imageOut) ) {
                Attachment attachment = new Attachment(
                        uuid, docID, mimetype, filename, imageFile.length(), Attachment.Status.AwaitingUpload);
                // The listener hears about the attachment before the local list and adapter are
                // updated.
                listener.addAttachment(attachment);
                attachments.add(attachment);
                dataSetChanged();
            }
        } catch (Exception e) {
            // Any exception in copying, building or reporting the attachment shows the same
            // generic import error.
            SnackbarHelper.showSnackbar(getView(), getString(R.string.error_importing_the_attachment));
        }
        // Runs after both success and failure, so the picker row closes once an import attempt
        // ends.
        attachmentAddButtons.setVisibility(View.GONE);
        arePickersVisible = false;
    }

    /*
     * Interface from AttachmentContainer
     *
     * Just removes the attachment from the list in the document.
     */
    @Override
    public void removeAttachment(int index) {
        // An index of -1, or one past the end, is ignored silently.
        if (index == -1 || index >= attachments.size()) return; // just in case
        Attachment removedAttachment = attachments.get(index);

        // The listener gets the removed object itself, before it leaves the local list.
        listener.removeAttachment(removedAttachment);

        attachments.remove(index);
        dataSetChanged();
        attachmentAddButtons.setVisibility(View.GONE);
        arePickersVisible = false;
    }

    /*
     * Interface from AttachmentContainer
     */
    @Override
    public void errorOnAttachment(int result_id) {

        if ( isDetached() ) return;
        if ( getContext() == null ) return;

        // result_id is a string resource id supplied by a picker, for example
        // R.string.no_camera_available.
        SnackbarHelper.showSnackbar(getView(), getString(result_id));
    }

    public void togglePickersVisibility() {
        attachmentAddButtons.setVisibility(arePickersVisible ? View.GONE : View.VISIBLE);
        arePickersVisible = !arePickersVisible;
    }

    private void dataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    //
    // Permissions
    //

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. requestCode is an ActionCode ordinal, so a grant
        // for code 2 restarts GalleryPicker, and a code with no picker does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AttachmentPicker picker = pickers.get(requestCode);
            if ( picker != null ) picker.startActivity(getContext());
        } else {
            SnackbarHelper.showSnackbar(getView(), getString(R.string.permission_denied));
        }
    }

    //
    // Activity results
    //

    public void onActivityResultOperations(int resultCode, Intent data) {
        if ( isDetached() ) return;
        if ( getContext() == null ) return;
        // Cancelled results and results without data are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) onAttachmentViewResult(data);
        }
    }

    private void onAttachmentViewResult(Intent data) {

        if (data == null) return;
        // Entries are matched by UUID rather than identity, because parceled attachments arrive as
        // new objects.
        ArrayList<Attachment> removedAttachments = data.getParcelableArrayListExtra("removed");
        if ( removedAttachments == null || removedAttachments.size() == 0 ) return;

        // The iterator's remove avoids a ConcurrentModificationException, and break stops at the
        // first match. For example, local [A, B, C] with removed [B] notifies the listener once
        // for B and leaves [A, C].
        Iterator<Attachment> attachmentIter = attachments.iterator();
        while (attachmentIter.hasNext()) {
            Attachment a = attachmentIter.next();
            for (Attachment ra: removedAttachments) {
                if (a.getUUID().equals(ra.getUUID())) {
                    listener.removeAttachment(a);
                    attachmentIter.remove();
                    break;
                }
            }
        }
        // One refresh covers every removal made in the loop.
        dataSetChanged();
    }

} /// End of public class AttachmentWidgetFragment
