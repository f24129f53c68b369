package com.syvonex.engage.model;

import java.util.UUID;

public class Tag extends TagSelectionDataObject {
    public Tag(UUID uuid, String desc) {
        super(uuid, desc);
    }

    public Tag(String uuid, String desc) {
        super(uuid, desc);
    }

    @Override
    public String toString() {
        return desc;
    }

    /**
     * Two tags are equal if either the UUID or the description matches; a null description
     * matches nothing.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        if (object == this) {
            sameSame = true;
        } else if (object instanceof Tag) {
            Tag that = (Tag) object;
            sameSame = this.uuid.equals(that.uuid) || (this.desc != null && this.desc.equals(that.desc));
        }

        return sameSame;
    }

    /**
     * Equal tags may share only their UUID or only their description, so neither can feed the
     * hash; all tags hash alike, which keeps hash-based collections in line with equals.
     */
    @Override
    public int hashCode() {
        return 0;
    }

}
