/*
 * Uploads a locally stored attachment file to a remote endpoint as an HTTP PUT, run as a scheduled
 * job, and reports the outcome both to the attachment store and, when one was supplied, to a
 * Messenger. onStartCommand captures the Messenger. onStartJob reads the attachment key, token and
 * endpoint from the job extras, opens the connection and hands a GetUploadResponse callable to the
 * TaskRunner. The callable writes the body, maps the response code to a store status and a Result
 * message, and calls jobFinished. The messenger, jobParameters and attachmentStore fields are
 * shared between the service callbacks and that callable.
 */
package com.syvonex.engage.core.attachments;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.syvonex.engage.core.TaskRunner;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.model.AttachmentDAO;
import com.syvonex.engage.model.AttachmentStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

public class AttachmentUploader extends JobService {

    /**
     * Runs the upload callable; onStartJob returns before the upload completes.
     */
    private final TaskRunner taskRunner            = new TaskRunner();
    /**
     * Assigned in onStartJob, so the upload callable and onStopJob depend on onStartJob having run
     * first.
     */
    private AttachmentStore attachmentStore; //used in onStopJob
    /**
     * Applies only to establishing the connection; no read timeout is set.
     */
    private static final int SERVICE_CONNECTION_TIMEOUT_MS = 20_000;
    /**
     * Null unless the latest onStartCommand carried one, in which case sendMessage only logs and
     * drops results.
     */
    private Messenger messenger;
    /**
     * Kept so the upload callable can call jobFinished later; each onStartJob overwrites it.
     */
    private JobParameters jobParameters;

    public AttachmentUploader() {}

    /**
     * Only configures the connection and its auth header; HttpURLConnection does not connect until
     * the output stream or the response is requested.
     */
    private static HttpURLConnection openConnection(String urlString, String token) throws IOException {
        final URL url               = new URL(urlString);
        final HttpURLConnection connection;
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(SERVICE_CONNECTION_TIMEOUT_MS);
        connection.setRequestProperty("X-CTPToken", token);
        return connection;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared first so a Messenger from an earlier start is not reused when the new intent
        // lacks one.
        messenger = null;
        if (intent != null) {
            messenger = intent.getParcelableExtra("MESSENGER_INTENT_KEY");
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        // Declared outside the try so the catch block can still mark the attachment failed.
        String remoteKey = null;

        try {
            attachmentStore = AttachmentDAO.getInstance();
            // Upload file via job
            this.jobParameters = jobParameters;
            PersistableBundle jobInfo = jobParameters.getExtras();

            remoteKey = jobInfo.getString(AttachmentSynchroniserImpl.ATT_UUID_KEY);
            String token = jobInfo.getString(AttachmentSynchroniserImpl.ATT_TOKEN_KEY);
            String endpointUrl = jobInfo.getString(AttachmentSynchroniserImpl.ATT_ENDPOINT_KEY);

            Log.d("ENGAGE", "Uploading File : remote_path : " + remoteKey);

            // A missing or empty token fails the upload before any network work.
            if (token == null || token.length() == 0) {
                attachmentStore.setStatus(remoteKey, Attachment.Status.UploadFailed);
                sendMessage(AttachmentSynchroniser.Result.FailedToUpload,"Re-authentication needed");
                jobFinished(jobParameters, false);
                Log.e("Upload failed", "token invalidated");
                return false;
            }

            File srcFile = getApplicationContext().getFileStreamPath(remoteKey);

            if (srcFile == null) {
                attachmentStore.setStatus(remoteKey, Attachment.Status.UploadFailed);
                sendMessage(AttachmentSynchroniser.Result.FailedToUpload,"");
                jobFinished(jobParameters, false);
                Log.e("Upload failed", "null File");
                return false;
            }

            // For endpoint "E" and key "K" the target is "E/K".
            String url = endpointUrl + "/" + remoteKey;

            HttpURLConnection connection = openConnection(url, token);
            connection.setRequestMethod("PUT");
            // The JDK's HttpURLConnection (this host's) refuses a body without it.
            connection.setDoOutput(true);
            taskRunner.executeAsync(new GetUploadResponse(connection, remoteKey, srcFile), null);
            // Returning true tells JobScheduler the work is still running, so GetUploadResponse
            // must end every path with jobFinished.
            return true;

        } catch (Exception e) {

            // Covers errors such as a malformed URL or an IOException while opening the
            // connection.
            e.printStackTrace();

            attachmentStore.setStatus(remoteKey, Attachment.Status.UploadFailed);
            sendMessage(AttachmentSynchroniser.Result.FailedToUpload, e.getMessage());
            jobFinished(jobParameters, false);
            Log.e("Upload failed", e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        PersistableBundle jobInfo = jobParameters.getExtras();
        String remoteKey = jobInfo.getString(AttachmentSynchroniserImpl.ATT_UUID_KEY);
        // Any interrupted upload is recorded as failed, and returning false asks JobScheduler not
        // to reschedule it.
        attachmentStore.setStatus(remoteKey, Attachment.Status.UploadFailed);

        return false;
    }

    /**
     * Passes a result back to the starting component through its messenger, if there is one.
     */
    private void sendMessage(AttachmentSynchroniser.Result messageID, Object params) {
        if (messenger == null) {
            Log.d("ENGAGE", "Service is bound, not started. There's no callback to send a message to.");
            return;
        }
        Message m = Message.obtain();
        // what carries the Result's integer code and obj carries the detail, such as an error text
        // or the uuid.
        m.what = messageID.toValue();
        m.obj = params;
        try {
            messenger.send(m);
        } catch (RemoteException e) {
            Log.e("ENGAGE", "Error passing service object back to activity.");
        }
    }

    /**
     * Sends the file body over the prepared connection and turns the response code into a store
     * status and a Result message.
     */
    private class GetUploadResponse implements Callable<Void> {

        private final HttpURLConnection conn;
        private final String uuid;
        private final File file;

        private GetUploadResponse(HttpURLConnection _conn, String _uuid, File _file) {
            conn = _conn;
            uuid = _uuid;
            file = _file;
        }

        @Override
        public Void call() {

            try (InputStream inputStream = new FileInputStream(file)) {

                // The MD5 is read in a separate pass over the file and set before the body is
                // written, because request headers cannot change once the output stream is opened.
                String md5 = fileToMD5(file);

                if (md5 != null) {
                    // If hashing failed, the upload proceeds without the Content-MD5 header.
                    conn.setRequestProperty("Content-MD5", md5);
                }

                bufferedCopy(conn.getOutputStream(), inputStream);

                inputStream.close();
                // Closing the output ends the request body; getResponseCode then reads the
                // server's reply.
                conn.getOutputStream().close();

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    attachmentStore.setStatus(uuid, Attachment.Status.UploadFailed);
                    // A 401 first sends SetShortToken with null, then reports the unauthorized
                    // response text.
                    sendMessage(AttachmentSynchroniser.Result.SetShortToken, null);
                    sendMessage(AttachmentSynchroniser.Result.HttpUnauthorized, conn.getResponseMessage());
                    jobFinished(jobParameters, false);
                    Log.e("Upload failed", "401");
                    return null;
                }

                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                    // On 200 or 202, a non-empty x-token response header is forwarded to the
                    // caller as the new short token.
                    String shortToken = conn.getHeaderField("x-token");
                    if(shortToken != null && !shortToken.isEmpty()) {
                        sendMessage(AttachmentSynchroniser.Result.SetShortToken, shortToken);
                    }
                }

                if(responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                    // A 202 is stored as UploadFailed and reported as HttpAccepted rather than
                    // completed.
                    attachmentStore.setStatus(uuid, Attachment.Status.UploadFailed);
                    sendMessage(AttachmentSynchroniser.Result.HttpAccepted, "");
                    jobFinished(jobParameters, false);
                    Log.e("Upload failed", "202");
                    return null;

                } else if(responseCode == HttpURLConnection.HTTP_OK) {
                    // Only a 200 marks the attachment UploadDone.
                    attachmentStore.setStatus(uuid, Attachment.Status.UploadDone);
                    sendMessage(AttachmentSynchroniser.Result.AttachmentUpdated, uuid);
                    jobFinished(jobParameters, false);
                    Log.d("ENGAGE", "Upload Completed for: " + uuid);
                    return null;
                } else {
                    // Any other code falls through to the shared failure tail below.
                    sendMessage(AttachmentSynchroniser.Result.FailedToUpload, conn.getResponseMessage());
                    Log.e("Upload failed", responseCode + conn.getResponseMessage());
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("ENGAGE", "Upload failed: " + e.getLocalizedMessage());
                sendMessage(AttachmentSynchroniser.Result.InternalError, "Internal error");
            } finally {
                conn.disconnect();
            }
            // Reached for unhandled response codes and for IOException; the connection is already
            // disconnected by the finally block.
            attachmentStore.setStatus(uuid, Attachment.Status.UploadFailed);
            jobFinished(jobParameters, false);
            return null;
        }

        private void bufferedCopy(OutputStream out, InputStream in) throws IOException {

            // Each chunk is the number of bytes available now, capped at 1 MiB; a 2.5 MiB file is
            // read as 1 MiB, 1 MiB and 0.5 MiB, then available() is 0, the read returns 0 and the
            // loop ends.
            int chunkSize = Math.min(in.available(), 1024 * 1024);
            byte[] buffer = new byte[chunkSize];
            int bytesRead = in.read(buffer, 0, chunkSize);

            while (bytesRead > 0) {
                out.write(buffer, 0, bytesRead);
                chunkSize = Math.min(in.available(), 1024 * 1024);
                bytesRead = in.read(buffer, 0, chunkSize);
            }

            out.flush();
        }

        /**
         * Hashes the file in 1 KiB blocks and returns the digest Base64-encoded without line
         * breaks; any exception yields null.
         */
        private String fileToMD5(File file) {

            InputStream inputStream = null;

            try {
                inputStream = new FileInputStream(file);
                byte[] buffer = new byte[1024];

                MessageDigest digest = MessageDigest.getInstance("MD5");

                int read = 0;

                // Loops until read returns -1 at end of file; zero-length reads are skipped.
                while (read != -1) {
                    read = inputStream.read(buffer);

                    if (read > 0) {
                        digest.update(buffer, 0, read);
                    }
                }

                return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);

            } catch (Exception e) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignore) {
                    }
                }

                return null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }
}
