/*
 * Schedules one JobScheduler job per attachment transfer: download targets AttachmentDownloader
 * and upload targets AttachmentUploader. Each job gets a fresh id from nextJobId, a one-day
 * override deadline and a network requirement taken from the Wi-Fi-only preference. Its extras
 * hold the attachment uuid, the token current at scheduling time and the host name. One shared
 * instance keeps the preferences and credential provider it was first built with.
 */
package com.syvonex.engage.core.attachments;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.view.UserPreferences;

public class AttachmentSynchroniserImpl implements AttachmentSynchroniser {

    /**
     * The job services read the same extras back with these keys, so renaming one here breaks the
     * lookup there.
     */
    static final String ATT_UUID_KEY = "ATT_UUID_KEY";
    static final String ATT_TOKEN_KEY = "ATT_LTOKEN_KEY";
    static final String ATT_ENDPOINT_KEY = "ATT_ENDPOINT_KEY";
    private static volatile AttachmentSynchroniserImpl instance = null;
    private static final Object mutex = new Object();

    private CredProvider credProvider;

    private UserPreferences prefs;
    /**
     * Job ids start at 0 on each process start and are not synchronised; ids of jobs still pending
     * from an earlier process are skipped, so those jobs are not replaced.
     */
    private int mJobId = 0;

    private AttachmentSynchroniserImpl(UserPreferences prefs, CredProvider credProvider) {
        this.prefs = prefs;
        this.credProvider = credProvider;
    }

    /**
     * Double-checked locking on the volatile field creates a single instance. Arguments passed
     * after the first successful call are ignored.
     */
    public static AttachmentSynchroniserImpl getInstance(UserPreferences prefs, CredProvider credProvider) {
        AttachmentSynchroniserImpl result = instance;
        if (result == null) {
            synchronized (mutex) {
                result = instance;
                if (result == null) {
                    instance = new AttachmentSynchroniserImpl(prefs, credProvider);
                    result = instance;
                }
            }
        }
        return result;
    }

    @Override
    public void download(Context context, Attachment attachment) {
        Log.d("ENGAGE", "Schedule Download of File : " +
                attachment.getUUID().toString() );

        ComponentName componentName = new ComponentName(context, AttachmentDownloader.class);
        JobInfo.Builder builder = new JobInfo.Builder(nextJobId(context), componentName);

        // Once a day has passed, the job runs even if the network requirement has not been met.
        builder.setOverrideDeadline(DateUtils.DAY_IN_MILLIS);
        // Unmetered usually means Wi-Fi; otherwise any connected network is accepted.
        if (prefs.isSyncWifiOnly()) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        } else {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString(ATT_UUID_KEY, attachment.getUUID().toString());
        // The token is copied into the job now, so a job that runs later still uses this token.
        // The downloader fails the job if the token is empty.
        bundle.putString(ATT_TOKEN_KEY, credProvider.getToken());
        bundle.putString(ATT_ENDPOINT_KEY, prefs.getS3PHostName());
        builder.setExtras(bundle);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    @Override
    public void upload(Context context, Attachment attachment) {
        Log.d("ENGAGE", "Schedule Upload of File : " +
                attachment.getUUID().toString() );

        // Same job setup as download, differing only in the target service.
        ComponentName componentName = new ComponentName(context, AttachmentUploader.class);
        JobInfo.Builder builder = new JobInfo.Builder(nextJobId(context), componentName);

        builder.setOverrideDeadline(DateUtils.DAY_IN_MILLIS);
        if (prefs.isSyncWifiOnly()) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        } else {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString(ATT_UUID_KEY, attachment.getUUID().toString());
        bundle.putString(ATT_TOKEN_KEY, credProvider.getToken());
        bundle.putString(ATT_ENDPOINT_KEY, prefs.getS3PHostName());
        builder.setExtras(bundle);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    /** The next job id that no pending job holds. */
    private int nextJobId(Context context) {
        // Skips ids held by pending jobs. With ids 0 and 1 pending and mJobId at 0, the loop stops
        // at 2, which is returned while mJobId becomes 3.
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        while (jobScheduler.getPendingJob(mJobId) != null) mJobId++;
        return mJobId++;
    }
}
