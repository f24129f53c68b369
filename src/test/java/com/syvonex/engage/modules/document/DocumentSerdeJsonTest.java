/*
 * Reads a document reply whose values are one-element or tagged arrays. It checks that a whole
 * number comes back as a long, a fraction as a double, and that serializing gives the same text
 * after a round trip.
 */
package com.syvonex.engage.modules.document;

import static org.junit.Assert.assertEquals;

import com.syvonex.engage.model.Document;

import org.junit.Test;

import java.util.List;

public class DocumentSerdeJsonTest {

    @Test
    public void documentReplyKeepsWholeNumbersAsLongAndFractionsAsDouble() throws Exception {
        DocumentSerdeJson serde = new DocumentSerdeJson();
        Document doc = serde.deserialize("{\"_id\":[\"0b3d6f0e-1111-4222-8333-944455556666\"],\"_revision\":[3],"
                + "\"core.gps\":[\"~#gps\",53.5,-6.25],\"status\":[\"draft\"],\"empty\":[]}");

        assertEquals(3L, doc.getRevision());
        assertEquals(53.5, ((List<?>) doc.getValue("core.gps")).get(1));
        assertEquals("draft", doc.getStatus());
        assertEquals(serde.serialize(doc), serde.serialize(serde.deserialize(serde.serialize(doc))));
    }
}
