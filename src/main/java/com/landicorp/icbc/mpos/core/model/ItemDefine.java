package com.landicorp.icbc.mpos.core.model;

public class ItemDefine {

    public int lenth;

    public String name;

    public byte[] value;

    public ItemDefine(String name, int lenth) {
        init(name, lenth, null);
    }

    public ItemDefine(String name, int lenth, byte[] value) {
        init(name, lenth, value);
    }

    /**
     * lenth is only stored. Nothing here checks value against it.
     */
    void init(String name, int lenth, byte[] value) {
        this.lenth = lenth;
        this.name = name;
        this.value = value;
    }

    public byte[] getValue() {
        return this.value;
    }

    /**
     * A null value reads as an empty string. This and setValue(String) use the platform default
     * charset, not the GBK used for print text.
     */
    public String getStringValue() {
        if (this.value == null) {
            return "";
        }
        return new String(this.value);
    }

    public void setValue(String d) {
        setValue(d.getBytes());
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

}
