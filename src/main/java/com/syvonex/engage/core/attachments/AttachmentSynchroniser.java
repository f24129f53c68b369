package com.syvonex.engage.core.attachments;

import android.content.Context;

import com.syvonex.engage.model.Attachment;

/**
 * Moves attachment files to and from the attachment host.
 */
public interface AttachmentSynchroniser {

    /** Results the upload and download jobs send back as Message.what. */
    enum Result {
        FailedToDownload(1),
        FailedToUpload(2),
        SetShortToken(3),
        HttpUnauthorized(4),
        HttpAccepted(5),
        AttachmentUpdated(6),
        InternalError(7);

        /**
         * This is the number carried in Message.what. Keep the values unique, because fromValue
         * returns the first enum whose value matches.
         */
        private final int value;

        Result(int value) {
            this.value = value;
        }

        public int toValue() {
            return value;
        }

        /** An unknown value reads as InternalError. */
        public static Result fromValue(int value) {
            // Each call scans all seven constants in declaration order.
            for (Result r : values()) {
                if (r.value == value)
                    return r;
            }
            return InternalError;
        }
    }

    void download(Context context, Attachment attachment);

    void upload(Context context, Attachment attachment);
}
