/*
 * Named field holding a declared length and an optional byte value; the value can be set from
 * bytes or a String and read back as either.
 */
package com.landicorp.icbc.mpos.core.model;

public class ItemDefine {

    public int length;

    public String name;

    public byte[] value;

    public ItemDefine(String name, int length) {
        init(name, length, null);
    }

    public ItemDefine(String name, int length, byte[] value) {
        init(name, length, value);
    }

    /**
     * length is only stored. Nothing here checks value against it.
     */
    void init(String name, int length, byte[] value) {
        this.length = length;
        this.name = name;
        this.value = value;
    }

    public byte[] getValue() {
        return this.value;
    }

    public String getStringValue() {
        // A missing value reads as an empty string rather than null.
        if (this.value == null) {
            return "";
        }
        // Uses the platform default charset, as setValue(String) does, so non-ASCII text
        // round-trips only under the same charset.
        return new String(this.value);
    }

    public void setValue(String d) {
        // d must not be null; calling getBytes on null throws NullPointerException.
        setValue(d.getBytes());
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

}
