/*
 * Runs as a scheduled job that fetches one attachment. onStartJob reads the uuid, token and host
 * from the job extras, prepares a GET to host/uuid with the token in an X-CTPToken header, and
 * hands the blocking read to a TaskRunner. GetDownloadResponse then writes the body to an
 * app-private file named by the uuid, sets the stored status to DownloadDone or DownloadFailed,
 * and reports the outcome through the Messenger when one is set. Every outcome, on either thread,
 * ends the job with jobFinished and no reschedule.
 */
package com.syvonex.engage.core.attachments;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.util.Log;

import com.syvonex.engage.core.TaskRunner;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.model.AttachmentDAO;
import com.syvonex.engage.model.AttachmentStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;

public class AttachmentDownloader extends JobService {

    /**
     * Applies only to establishing the connection, not to reading the body.
     */
    private static final int SERVICE_CONNECTION_TIMEOUT_MS = 20000;

    /**
     * Set in onStartJob and then used by the worker and by onStopJob.
     */
    private AttachmentStore attachmentStore;

    /**
     * Set only from an Intent extra in onStartCommand; while it is null, sendMessage drops every
     * result.
     */
    private Messenger messenger;
    /* jobParameters is used for business logic that's performed in a separate thread.
     * To take full control over when your job ends, implement the non-callback version: jobFinished().
     * You can do this from any thread, using the jobParameters instance you were passed in onStartJob().
     */
    private JobParameters jobParameters;
    private final TaskRunner taskRunner = new TaskRunner();

    /**
     * Prepares the connection without connecting; the connection is made when the caller first
     * asks for the response code.
     */
    private static HttpURLConnection openConnection(final String urlString, final String lToken)
            throws IOException {
        final URL url = new URL(urlString);
        final HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(SERVICE_CONNECTION_TIMEOUT_MS);
        c.setRequestProperty("X-CTPToken", lToken);
        return c;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service just to redeliver this
        // command.
        messenger = intent.getParcelableExtra("MESSENGER_INTENT_KEY");
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Declared outside the try so the catch blocks can mark the same uuid as failed.
        String uuid = null;

        try {
            attachmentStore = AttachmentDAO.getInstance();
            jobParameters = params;
            PersistableBundle bundle = params.getExtras();
            uuid = bundle.getString(AttachmentSynchroniserImpl.ATT_UUID_KEY);
            String lToken = bundle.getString(AttachmentSynchroniserImpl.ATT_TOKEN_KEY);
            String endpoint = bundle.getString(AttachmentSynchroniserImpl.ATT_ENDPOINT_KEY);

            Log.d("ENGAGE", "Downloading File : " +
                    "remote_path : " + uuid );

            // A missing or empty token fails at once, before any network call, and the job is
            // finished without a reschedule.
            if (lToken == null || lToken.length() == 0) {
                attachmentStore.setStatus(uuid, Attachment.Status.DownloadFailed);
                sendMessage(AttachmentSynchroniser.Result.FailedToDownload, "Re-authentication needed");
                jobFinished(params, false);
                Log.e("Download failed", "token invalidated");
                return false;
            }

            Context ctx = getApplicationContext();
            // The uuid doubles as the file name in the app's private files directory, so a
            // repeated download of the same attachment overwrites the earlier file.
            File outputFile = ctx.getFileStreamPath(uuid);
            if (outputFile == null) {
                attachmentStore.setStatus(uuid, Attachment.Status.DownloadFailed);
                sendMessage(AttachmentSynchroniser.Result.FailedToDownload, "");
                jobFinished(params, false);
                Log.e("Download failed", "null File");
                return false;
            }

            HttpURLConnection conn = openConnection(endpoint + "/" + uuid, lToken);
            conn.setRequestMethod("GET");
            GetDownloadResponse cbDownload = new GetDownloadResponse(conn, uuid, outputFile);
            // The read runs on the TaskRunner, so this method returns true at once and the job
            // stays open until the worker calls jobFinished.
            taskRunner.executeAsync(cbDownload, null);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            attachmentStore.setStatus(uuid, Attachment.Status.DownloadFailed);
            sendMessage(AttachmentSynchroniser.Result.FailedToDownload, e.getMessage());
            jobFinished(params, false);
            Log.e("Download failed", e.getMessage(), e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            attachmentStore.setStatus(uuid, Attachment.Status.DownloadFailed);
            sendMessage(AttachmentSynchroniser.Result.FailedToDownload, e.getMessage());
            jobFinished(params, false);
            Log.e("Download failed", e.getMessage(), e);
            return false;
        }
        return true; // Service object is still alive and working hard
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        PersistableBundle bundle = params.getExtras();
        String uuid = bundle.getString(AttachmentSynchroniserImpl.ATT_UUID_KEY);
        // Returning false tells the scheduler not to reschedule the stopped job.
        attachmentStore.setStatus(uuid, Attachment.Status.DownloadFailed);
        return false;
    }

    /**
     * Posts the result code as Message.what and the payload as Message.obj. A RemoteException,
     * such as when the receiving side is gone, is only logged.
     */
    private void sendMessage(AttachmentSynchroniser.Result messageID, Object params) {
        if (messenger == null) {
            Log.d("ENGAGE", "Service is bound, not started. There's no callback to send a message to.");
            return;
        }
        Message m = Message.obtain();
        m.what = messageID.toValue();
        m.obj = params;
        try {
            messenger.send(m);
        } catch (RemoteException e) {
            Log.e("ENGAGE", "Error passing service object back to activity.");
        }
    }

    /**
     * Runs the blocking network read off the main thread and ends the job on each path.
     */
    private class GetDownloadResponse implements Callable<Void> {
        private final HttpURLConnection conn;
        private final String uuid;
        private final File file;

        private GetDownloadResponse(HttpURLConnection conn, String uuid, File file) {
            this.conn = conn;
            this.uuid = uuid;
            this.file = file;
        }

        @Override
        public Void call() {
            try {
                int responseCode = conn.getResponseCode(); // Trigger a connection

                // On 401 no body is read and the x-token header is not checked. A SetShortToken
                // message with a null payload is sent before HttpUnauthorized.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    attachmentStore.setStatus(uuid, Attachment.Status.DownloadFailed);
                    sendMessage(AttachmentSynchroniser.Result.SetShortToken, null);
                    sendMessage(AttachmentSynchroniser.Result.HttpUnauthorized, conn.getResponseMessage());
                    jobFinished(jobParameters, false);
                    Log.e("Download failed", "401");
                    return null;
                }

                // A non-empty x-token header is forwarded for every status other than 401,
                // including error statuses, since this runs before the 200 check.
                String newToken = conn.getHeaderField("x-token");
                if (newToken != null && !newToken.isEmpty()) {
                    sendMessage(AttachmentSynchroniser.Result.SetShortToken, newToken);
                }

                // Any status other than 200 fails, including other 2xx codes such as 204.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    attachmentStore.setStatus(uuid, Attachment.Status.DownloadFailed);
                    jobFinished(jobParameters, false);
                    sendMessage(AttachmentSynchroniser.Result.FailedToDownload, conn.getResponseMessage());
                    Log.e("Download failed", responseCode + conn.getResponseMessage());
                    return null;
                }


                InputStream is = conn.getInputStream();
                if (is != null) {
                    // Both streams are closed even if the read throws. FileOutputStream truncates
                    // any existing file first, so a failed read can leave a partial file while the
                    // IOException handler marks the status DownloadFailed.
                    try (is; FileOutputStream fos = new FileOutputStream(file)) {
                        readStream(conn, is, fos);
                    }

                    String etag = conn.getHeaderField("ETag");
                    if (etag != null && etag.length() != 0) {
                        // ETag is currently not stored
                    }
                    {
                        // Success is recorded only after the streams are closed. The uuid is the
                        // message payload, so the receiver knows which attachment changed.
                        attachmentStore.setStatus(uuid, Attachment.Status.DownloadDone);
                        sendMessage(AttachmentSynchroniser.Result.AttachmentUpdated, uuid);
                        jobFinished(jobParameters, false);
                        Log.d("ENGAGE", "Download Completed for: "+uuid);
                    }
                } else {
                    attachmentStore.setStatus(uuid, Attachment.Status.DownloadFailed);
                    sendMessage(AttachmentSynchroniser.Result.FailedToDownload, "null input stream for GetDownloadResponse");
                    jobFinished(jobParameters, false);
                    Log.e("Download failed", "empty stream");
                    return null;
                }
            } catch (IOException e) {
                // Any I/O failure, whether during connect, status read or copy, is reported as
                // InternalError rather than FailedToDownload.
                e.printStackTrace();

                attachmentStore.setStatus(uuid, Attachment.Status.DownloadFailed);
                sendMessage(AttachmentSynchroniser.Result.InternalError, "Internal error");
                jobFinished(jobParameters, false);
                Log.e("ENGAGE", "Download failed: " + e.getLocalizedMessage());
            } finally {
                // Runs on every path, including the early returns above, and releases the
                // connection.
                conn.disconnect();
            }
            return null;
        }

        private void readStream(HttpURLConnection conn, InputStream is, FileOutputStream fos) throws IOException {
            int count;
            // Copies through a 1 MiB buffer (1*1024*1024 = 1,048,576 bytes) until read returns -1;
            // a 2.5 MiB body takes at least three reads.
            byte data[] = new byte[1*1024*1024];
            while ((count = is.read(data)) != -1) {
                fos.write(data, 0, count);
            }
        }

    }
}
