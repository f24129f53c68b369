package com.syvonex.engage.modules.permit;

import com.syvonex.engage.model.Document;
import com.syvonex.engage.modules.incident.IncidentCard;

/* This class is to represent a Permit in the recycler view list: an incident card with the permit's date */
public class PermitCard extends IncidentCard
{
    public PermitCard(Document document)
    {
        super(document);
        // Set after super, so this value wins over any date set there.
        setDate(getStringValue(document, "core.valid-from"));
    }
}
