/*
 * Carries one push message's type, sender and data as three strings. It is built either from a
 * data-payload map or from a Parcel, so it can be passed in an Intent extra under EXTRAS_KEY.
 */
package com.syvonex.engage.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class CuanPushMessage implements Parcelable {
    public static final String INTENT_ACTION = "com.syvonex.engage.core.CuanPushMessage.INTENT_ACTION";

    public static final String EXTRAS_KEY = "CUAN_PUSH_MESSAGE_KEY";

    private final String msg_type;

    public String getMsg_type() {
        return msg_type;
    }

    private final String msg_from;
    private final String msg_data;

    private CuanPushMessage(String msg_type, String msg_from, String msg_data) {
        this.msg_type = msg_type;
        this.msg_from = msg_from;
        this.msg_data = msg_data;
    }
    /**
     * Returns null unless all three keys are present and non-empty, so callers must check the
     * result. For example, a map lacking msg_from yields null even when msg_type and msg_data are
     * set.
     */
    public static CuanPushMessage fromFCMdataPayload(Map<String, String> map) {
         String msg_type = map.get("msg_type");
         String msg_from = map.get("msg_from");
         String msg_data = map.get("msg_data");

         if (msg_type == null || msg_type.length() == 0)
             return null;
         if (msg_from == null || msg_from.length() == 0)
             return null;
         if (msg_data == null || msg_data.length() == 0)
             return null;

         return new CuanPushMessage(msg_type, msg_from, msg_data);
    }

    public static final String MSG_TYPE_MAILBOX = "mailbox_waiting";

    /**
     * Reads the three strings in the same order writeToParcel writes them: type, sender, data.
     * Changing one order without the other would swap the fields.
     */
    protected CuanPushMessage(Parcel in) {
        msg_type = in.readString();
        msg_from = in.readString();
        msg_data = in.readString();
    }

    public static final Creator<CuanPushMessage> CREATOR = new Creator<CuanPushMessage>() {
        @Override
        public CuanPushMessage createFromParcel(Parcel in) {
            return new CuanPushMessage(in);
        }

        @Override
        public CuanPushMessage[] newArray(int size) {
            return new CuanPushMessage[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(msg_type);
        parcel.writeString(msg_from);
        parcel.writeString(msg_data);
    }
}
