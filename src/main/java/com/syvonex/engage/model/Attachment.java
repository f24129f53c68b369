/*
 * Models a file attached to an owning item and tracks its upload or download status. Instances
 * come from the direct constructors, from a list-shaped wire form with or without a leading
 * "~#attachment" tag, or from an Android Parcel. Gson names id, mime and size explicitly and skips
 * the transient filename and owner. uploadRequired and downloadRequired combine the status with
 * the stored timestamp and retry count to decide whether a transfer should start or restart. save
 * persists the record through AttachmentDAO.
 */
package com.syvonex.engage.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Attachment implements Parcelable {

    public static final long PENDING_TIMEOUT = 1000 * 60 * 60 * 24; // milliseconds * seconds * minutes * hours. One day
    private static final long FIRST_RETRY_INTERVAL = 1000 * 60 * 10; // milliseconds * seconds * minutes: Ten minutes
    private static final long MAX_RETRY_INTERVAL = 1000 * 60 * 60 * 24; // milliseconds * seconds * minutes * hours: One day

    @SerializedName("id")
    private final UUID uuid;
    @SerializedName("mime")
    private final String mime_type;
    private transient  String filename;
    @SerializedName("size")
    private final long file_size;

    private final transient UUID owner_uuid;
    private final long timestamp;
    private final int retries;

    private Status status;

    /**
     * Decodes each map value as an attachment list and ignores the map keys. Values that fail to
     * decode (not a list, too short, wrong element types, a malformed UUID or a null) are skipped
     * silently, so the result can be shorter than the map.
     */
    public static List<Attachment> getAsList(UUID owner_uuid, Map<String, Object> encoded_attachment_list, Status status) {

        List<Attachment> attachments = new ArrayList<>();

        for (Map.Entry<String, Object> entry : encoded_attachment_list.entrySet()) {
            try {
                attachments.add(new Attachment(owner_uuid, (List<Object>)entry.getValue(), status));
            }
            catch (ClassCastException  |
                    IllegalArgumentException |
                    NullPointerException ex) {
                continue;
            }
        }

        return attachments;
    }

    /**
     * Full constructor that all public constructors chain to; it sets filename to "", which the
     * filename overload then replaces.
     */
    Attachment(UUID uuid, UUID owner_uuid, String mime_type, long file_size, Status status, long timestamp, int retries) {
        this.uuid = uuid;
        this.owner_uuid = owner_uuid;
        this.mime_type = mime_type;
        this.file_size = file_size;
        this.filename = "";
        this.status = status;
        this.timestamp = timestamp;
        this.retries = retries;
    }

    public Attachment(UUID uuid, UUID owner_uuid, String mime_type, long file_size, Status status) {
        this(uuid, owner_uuid, mime_type, file_size, status, 0L, 0);
    }

    public Attachment(UUID uuid, UUID owner_uuid, String mime_type, String filename, long file_size, Status status) {
        this(uuid, owner_uuid, mime_type, file_size, status, 0L, 0);
        // A null or empty filename falls back to the UUID string; a null uuid throws
        // NullPointerException at this point.
        this.filename = null != filename && !filename.isEmpty() ? filename : uuid.toString();
    }

    /**
     * Accepts two layouts: tagged ["~#attachment", uuid, mime, size?, filename?] and untagged
     * [uuid, mime, size?, filename?]. A missing size becomes 0 and a missing filename becomes "".
     */
    public Attachment(UUID owner_uuid, List<Object> attachment, Status status) {

        if (null == attachment || attachment.size() < 1)
        {
            throw new IllegalArgumentException();
        }

        // The first element must be a String. Otherwise a ClassCastException is thrown, or a
        // NullPointerException when it is null; getAsList catches both.
        boolean hasTag = ((String)attachment.get(0)).equals("~#attachment");

        if (hasTag) {

            if (attachment.size() < 3) {
                throw new IllegalArgumentException();
            }

            this.uuid = UUID.fromString((String)attachment.get(1));
            this.mime_type = (String)attachment.get(2);
            // The size must be a boxed Long; an Integer or Double here throws ClassCastException.
            this.file_size = attachment.size() >= 4 ? (long)attachment.get(3) : 0;
            this.filename = attachment.size() >= 5 ? (String)attachment.get(4) : "";
        }
        else {

            if(attachment.size() < 2)
            {
                throw new IllegalArgumentException();
            }
            this.uuid = UUID.fromString((String)attachment.get(0));
            this.mime_type = (String)attachment.get(1);
            this.file_size = attachment.size() >= 3 ? (long)attachment.get(2) : 0;
            this.filename = attachment.size() >= 4 ? (String)attachment.get(3) : "";
        }
        this.owner_uuid = owner_uuid;
        this.status = status;
        // A zero timestamp makes hasExpired true at once, because the current time minus 0 exceeds
        // one day. A decoded attachment in a pending status therefore counts as expired.
        this.timestamp = 0;
        this.retries = 0;
    }

    public enum Status {

        AwaitingUpload (3),
        ReadyForUpload (4),
        UploadPending (5),
        UploadDone (6),
        UploadFailed (7),

        ReadyForDownload (8),
        DownloadPending (9),
        DownloadDone (10),
        DownloadFailed (11),

        Unknown (12);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        /**
         * A linear scan over the values; any code with no match, such as 0 or 2, yields Unknown
         * instead of throwing.
         */
        public static Status fromValue(int value) {
            for(Status type : Status.values()) {
                if (type.value == value)
                    return type;
            }
            return Unknown;
        }

        public int toValue() {
            return value;
        }
    }

    public UUID getUUID() {

        return uuid;
    }

    public UUID getOwnerUUID() {

        return owner_uuid;
    }

    public String getMimeType() {

        // Callers always get a non-null string, even when the mime type is null.
        if (null == mime_type)
        {
            return "";
        }

        return mime_type;
    }

    public long getFileSize() { return file_size; }

    public String getFilename() { return filename; }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getRetries() {
        return retries;
    }

    public String generatePath() {

        return uuid.toString();
    }

    /**
     * Returns 5 for image or video, 4 for PDF, and 0 otherwise, including when the mime type is
     * null.
     */
    public int isViewable() {

        if (isImage() || isVideo())
        {
            return 5;
        }
        else if (isPDF())
        {
            return 4;
        }

        return 0;
    }

    public boolean isPDF() {

        return null != mime_type && mime_type.equalsIgnoreCase("application/pdf");
    }

    public boolean isImage() {

        // The prefix check is case-sensitive, unlike isPDF; for example, "Image/png" does not
        // match.
        return null != mime_type && mime_type.startsWith("image");
    }

    public boolean isVideo() {

        return null != mime_type && mime_type.startsWith("video");
    }

    /**
     * Unknown and all download statuses give false.
     */
    public boolean isUpload()
    {
        return status == Status.AwaitingUpload ||
                status == Status.ReadyForUpload ||
                status == Status.UploadPending ||
                status == Status.UploadDone ||
                status == Status.UploadFailed;
    }

    public boolean save() {

        // Reports success unless replace returns -1.
        return AttachmentDAO.getInstance().replace(this) != -1;
    }

    /**
     * Only ReadyForUpload, UploadPending and UploadFailed can qualify. Pending also needs one day
     * to have passed since the timestamp, and Failed needs canRetry; force skips both time checks
     * but not the status check. Example: Failed with retries 2 and a timestamp 30 minutes ago
     * gives a wait of 40 minutes, so the result is false unless force is set.
     */
    public boolean uploadRequired(boolean force) {

        boolean required = status == Status.ReadyForUpload ||
                status == Status.UploadPending ||
                status == Status.UploadFailed;

        required = (force || status != Status.UploadPending || hasExpired()) && required;

        return (force || status != Status.UploadFailed || canRetry()) && required;
    }

    /**
     * Applies only to PDFs. DownloadPending waits for the one-day timeout, while DownloadFailed
     * qualifies again immediately, since there is no retry backoff here.
     */
    public boolean downloadRequired() {

        boolean required = isPDF() &&
                (status == Status.ReadyForDownload ||
                status == Status.DownloadPending ||
                status == Status.DownloadFailed);

        return (status != Status.DownloadPending || hasExpired()) && required;
    }

    private boolean hasExpired() {

        return (System.currentTimeMillis() - timestamp) > PENDING_TIMEOUT;
    }

    private boolean canRetry() {

        // Backoff grows with the square of the retry count: 0 retries waits 0, 1 waits 10 minutes,
        // and 3 waits 90 minutes. From 12 retries (1440 minutes) the wait stays capped at one day.
        long retryDuration = Math.min(FIRST_RETRY_INTERVAL * retries * retries, MAX_RETRY_INTERVAL);

        return (System.currentTimeMillis() - timestamp) > retryDuration;
    }

    /**
     * Android's Parcelable mechanism looks up this public static field named CREATOR to rebuild
     * instances.
     */
    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    /**
     * Reads the fields in the exact order writeToParcel writes them, so the two must change
     * together. The timestamp and retries are not parcelled and come back as 0, and an empty
     * filename comes back as the UUID string.
     */
    public Attachment(Parcel source) {

        this(
            UUID.fromString(source.readString()),
            UUID.fromString(source.readString()),
            source.readString(),
            source.readString(),
            source.readLong(),
            (Status) source.readSerializable());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(uuid.toString());
        // owner_uuid must be non-null here, or toString throws NullPointerException.
        dest.writeString(owner_uuid.toString());
        dest.writeString(mime_type);
        dest.writeString(filename);
        dest.writeLong(file_size);
        dest.writeSerializable(status);
    }
}
