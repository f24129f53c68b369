/*
 * Lookup value holding an id, a name served as the description, and a hint. Getters and toString
 * turn null fields into empty strings. Two instances are equal when their ids are equal.
 */
package com.syvonex.engage.core.masterdata;

public class LookupString implements Lookup {

    String id = null;
    String name = null;
    String hint = null;

    public LookupString(String id, String name, String hint) {
        this.id = id;
        this.name = name;
        this.hint = hint;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id != null ? id : "";
    }

    public String getDesc() {
        return (name != null) ? name : "";
    }

    public String getHint(){
        return (hint != null) ? hint : "";
    }

    @Override
    public String toString() {
        return (name != null) ? name : "";
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }

        if (!(o instanceof LookupString)) {
            return false;
        }

        LookupString c = (LookupString) o;

        // Only the id is compared; name and hint take no part.
        return this.id.equals(c.id);
    }
}
