package com.syvonex.engage.modules.permit;

import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.Document;
import com.syvonex.engage.modules.incident.IncidentCard;

/* This class is to represent a Permit in the recycler view list: an incident card with the permit module's folders and date */
public class PermitCard extends IncidentCard
{
    public PermitCard(Document document)
    {
        super(document);
        // Folder names are looked up at level 7, the permit module.
        String temp = DataProvider.GetMetadata().GetFolderName(7, document.getFolder());
        setSubtitle(temp == null ? "" : temp);
        setDate(getStringValue(document, "core.valid-from"));
    }
}
