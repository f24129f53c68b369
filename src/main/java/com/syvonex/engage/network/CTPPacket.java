package com.syvonex.engage.network;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * One CTP message: a header and a raw JSON payload.
 * <p>
 * On the wire the header is {"to":"&lt;endpoint&gt;","tid":"&lt;transaction id&gt;","error":false}.
 * A reply carries the tid of its request. An error reply sets "error":true and its payload is
 * {"error":"&lt;message&gt;"}.
 */
public class CTPPacket {

    static class Header {
        String to;
        String tid;
        boolean error;
    }

    private Header header = new Header();
    private String payload;
    /**
     * Transient, so Gson never writes it into the packet's JSON.
     */
    private transient String docID;

    public CTPPacket() {
    }

    public static CTPPacket encodeRequest(String to, String payload) {
        CTPPacket packet = new CTPPacket();
        packet.header.to = to;
        // Every request gets a new random tid, which the reply carries back.
        packet.header.tid = UUID.randomUUID().toString();
        packet.payload = payload;
        return packet;
    }

    public void fromJson(String header, String payload) {
        Header h = new Gson().fromJson(header, Header.class);
        // Gson returns null for an empty header, so a blank Header is used instead and the getters
        // never hit null.
        this.header = h != null ? h : new Header();
        this.payload = payload;
    }

    public Object getHeader() {
        return header;
    }

    public String getPayload() {
        return payload;
    }

    public String getTo() {
        return header.to;
    }

    public String getTransId() {
        return header.tid;
    }

    public String getDocID() {
        return docID;
    }

    public void setDocID(String docID) {
        this.docID = docID;
    }

    public boolean isError() {
        return header.error;
    }

    /** The message of an error reply; a payload that is a bare string is taken as the message. */
    public String decodeErrorMessage() throws JSONException {
        // A null payload returns null, and any text not starting with "{" is returned as it
        // stands. A JSON object without "error" makes getString throw JSONException.
        if (payload == null || !payload.trim().startsWith("{"))
            return payload;
        return new JSONObject(payload).getString("error");
    }
}
