/*
 * Turns an incident Document into the fields a list card shows: reference, folder name as
 * subtitle, location description as body, date, reporter name, and type and flow label as
 * uppercase tags. Tag and location UUIDs are resolved first through metadata tag values and then
 * through the lookup store in the card's language. getStatusImage picks an icon from the card
 * status and the queue status. Drafts that carry a reject reason are shown as rejected.
 */
package com.syvonex.engage.modules.incident;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.FormStoreSQL;
import com.syvonex.engage.core.forms.elements.Flow;
import com.syvonex.engage.core.masterdata.Lookup;
import com.syvonex.engage.core.masterdata.LookupStoreImpl;
import com.syvonex.engage.core.usersearch.Person;
import com.syvonex.engage.core.usersearch.PersonRepositoryImpl;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.Document;
import com.syvonex.engage.model.QueueStatus;
import com.syvonex.engage.model.v2.SignoffValue;
import com.syvonex.engage.modules.document.DocumentCard;

import java.util.UUID;

/* This class is to represent an Incident in the recycler view list */
public class IncidentCard extends DocumentCard
{
    /**
     * Language used both for lookup descriptions and for fetching the flow label.
     */
    String lang = "eng";

    public IncidentCard(Document document)
    {
        super(document);
        String temp;

        // Mandatory elements
        setReference(getStringValue(document, "reference"));
        temp = DataProvider.GetMetadata().GetFolderName(2, document.getFolder());

        // A folder without a name shows an empty subtitle rather than null.
        setSubtitle(temp == null ? "" : temp);
        temp = getStringValue(document, "core.location");
        setBody(getLookupDescription(temp, lang));
        setDate(getStringValue(document, "core.incident-date"));
        setPerson(getReportedBy(document));

        temp = getStringValue(document, "core.type");
        setPrimaryTag(getLookupDescription(temp, lang).toUpperCase());
        // The flow is looked up only when the document has one; a missing document flow or missing
        // stored flow leaves the secondary tag empty.
        Flow flow = (document.getFlow() != null) ? FormStoreSQL.getInstance().fetch(document.getFlow().toString(), lang) : null;
        temp = (flow != null) ? flow.label : null;
        setSecondaryTag((temp == null ? "" : temp).toUpperCase());

        // Only a String reject reason changes the status, and only while the status is draft.
        if ((document.getCardValue("reject-reason") instanceof String) && status.equalsIgnoreCase("draft"))
            status = "rejected";

    }

    @Override
    public int getStatusImage()
    {
        // The live icon is the fallback for any status other than draft or rejected, and also
        // whenever an exception is thrown below.
        int ret = R.drawable.ic_inc_live;

        try
        {
            switch (status.toLowerCase())
            {
                case "draft":
                    ret = R.drawable.ic_inc_draft;
                    break;
                case "rejected":
                    ret = R.drawable.ic_error;
                    break;
            }
            String queueStr = queueStatus.getDescription();
            // Queue state takes precedence over document status: any non-empty queue description
            // shows the sync icon, and an Error queue state shows the error icon. A draft whose
            // queue state is Error therefore shows the error icon.
            if ((queueStr != null) && (!queueStr.isEmpty()))
            {
                ret = R.drawable.ic_sync;
            }
            if ((queueStr != null) && (queueStr.equals(QueueStatus.Error.toString())))
            {
                ret = R.drawable.ic_error;
            }
        }
        catch (Exception e)
        {
            ret = R.drawable.ic_inc_live;
        }
        return ret;
    }

    private String getLookupDescription(String uuid, String lang)
    {
        String result = "";
        try
        {
            // Metadata tag values are tried first; a non-empty one is returned without consulting
            // the lookup store.
            String tagValue = DataProvider.GetMetadata().GetTagValue(UUID.fromString(uuid));
            if ((tagValue != null) && (!tagValue.isEmpty()))
            {
                return tagValue;
            }
        }
        catch (IllegalArgumentException e)
        {
            // not a valid UUID: no description
            return result;
        }
        // Fallback for valid UUIDs with no tag value; returns the lookup entry's description in
        // the given language, or an empty string if none exists.
        Lookup v = LookupStoreImpl.getInstance().getCollectionEntry(uuid, lang);
        if (v != null)
            result = v.getDesc();
        return result;
    }

    private String getReportedBy(Document document)
    {
        SignoffValue signoffValue = document.getFirstSignoff();
        // The reporter is the first signoff's JID when there is one, otherwise the document owner.
        String jid = (signoffValue != null) ? signoffValue.getJid() : document.getOwner();
        Person person = PersonRepositoryImpl.getInstance().fetchByJID(jid);
        // An unknown person shows as an empty string.
        return (person == null) ? "" : person.name;
    }
}
