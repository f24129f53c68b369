/*
 * Contract for turning documents into and out of the server's wire format and for building capture
 * and fetch request packets. Parse failures surface as SerdeParseException, which wraps the
 * original cause.
 */
package com.syvonex.engage.modules.document;

import com.syvonex.engage.model.Document;
import com.syvonex.engage.network.CTPPacket;

import java.util.List;

public interface DocumentSerde {

    class SerdeParseException extends Exception {
        /**
         * The cause can also be read through getCause, since the constructor passes it to super.
         */
        public final Exception Underlying;
        public SerdeParseException(Exception cause) {
            super(cause);
            this.Underlying = cause;
        }
    }


    String serialize(Document doc);

    Document deserialize(String ctpData) throws SerdeParseException;
    Document[] deserializeArray(String str) throws SerdeParseException;

    CTPPacket encodeCaptureRequest(String url, Document doc);

    CTPPacket encodeFetchRequest(String url, String filter, List<Document> local);

}
