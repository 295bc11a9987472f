/*
 * Base for one printable line: a type, alignment, font size, page index and content bytes, which
 * toByteArray turns into a frame for the printer. Subclasses fill the protected fields in their
 * constructors. The protected no-arg constructor leaves them null, so type, alignPos, fontSize and
 * content must all be set before toByteArray is called.
 */
package com.landicorp.icbc.mpos.core.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class MPosPrintLine implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Highest page index the subclass constructors accept; it is public and non-final, so changing
     * it changes their range checks.
     */
    public static int MAX_PAGE = 4;

    /**
     * Charset MPosPrintTextLine uses to encode its text.
     */
    public static String CHARSET_NAME = "GBK";

    public static enum DataType {
        TEXT((byte) 0x00), QRCODE((byte) 0x01), ELEC_SIGN_CACHE((byte) 0x02);

        private byte value;

        DataType(byte value) {
            this.value = value;
        }

        public byte toByte() {
            return this.value;
        }
    }

    public static enum AlignPosition {
        MID((byte) 0x00), LEFT((byte) 0x01), RIGHT((byte) 0x02);

        private byte value;

        AlignPosition(byte value) {
            this.value = value;
        }

        public byte toByte() {
            return this.value;
        }
    }

    public static enum FontSize {
        NORMAL((byte) 0x00), ZOME2X2((byte) 0x01), ZOME3X3((byte) 0x02);

        private byte value;

        FontSize(byte value) {
            this.value = value;
        }

        public byte toByte() {
            return this.value;
        }
    }

    /**
     * 数据内容类型
     */
    protected DataType type;

    /**
     * 对齐类型
     */
    protected AlignPosition alignPos;

    /**
     * 字体规格
     */
    protected FontSize fontSize;

    /**
     * 页数
     */
    protected byte page;

    /**
     * 内容
     */
    protected byte[] content;

    protected MPosPrintLine() {
    }

    /**
     * Frame layout: bytes 27 and 4, then page, type, alignment and font size, a two-byte
     * big-endian content length, then the content; for example 300 content bytes give length bytes
     * 1 and 44.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream printDataOps = new ByteArrayOutputStream();
        printDataOps.write(27);
        printDataOps.write(4);
        printDataOps.write(page);
        printDataOps.write(this.type.toByte());
        printDataOps.write(this.alignPos.toByte());
        printDataOps.write(this.fontSize.toByte());
        printDataOps.write((byte) (content.length / 256));
        printDataOps.write((byte) (content.length % 256));
        // The IOException is declared only through OutputStream.write(byte[]);
        // ByteArrayOutputStream does not raise it in practice.
        try {
            printDataOps.write(this.content);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return printDataOps.toByteArray();
    }
}
