/*
 * Room entity for one row of the lookup table: an item (item_id) inside a collection (id) for one
 * language, with its type, display text and hint. The primary key spans id, lang and item_id, so
 * one item id can appear in several collections and languages.
 */
package com.syvonex.engage.core.masterdata;

import androidx.room.ColumnInfo;
import androidx.room.Entity;

@Entity(tableName = "lookup", primaryKeys = {"id", "lang", "item_id"})
public class LookupEntity implements com.syvonex.engage.model.Lookup {

    @ColumnInfo(name = "id")
    public String id = "";

    @ColumnInfo(name = "lang")
    public String lang;

    @ColumnInfo(name = "type")
    public String type;

    @ColumnInfo(name = "item_id")
    public String itemId;

    @ColumnInfo(name = "item_text")
    public String text;

    @ColumnInfo(name = "hint")
    public String hint;

    public LookupEntity(final String id, final String lang, final String type, final String itemId, final String text, final String hint) {
        this.id = id;
        this.lang = lang;
        this.type = type;
        this.itemId = itemId;
        this.text = text;
        this.hint = hint;
    }
}
