/*
 * Text print line whose string is encoded in CHARSET_NAME and limited to 1000 encoded bytes, on a
 * page from 0 to MAX_PAGE.
 */
package com.landicorp.icbc.mpos.core.model;

import java.io.UnsupportedEncodingException;

public class MPosPrintTextLine extends MPosPrintLine {

    private static final long serialVersionUID = 1L;

    public MPosPrintTextLine(AlignPosition pos, FontSize fontSize, byte page,
                             String content) {
        if (page < 0 || page > MAX_PAGE) {
            throw new IllegalArgumentException("Wrong Page, Page Scope : 0 ~ 4");
        }
        // null text becomes an empty line with zero-length content.
        if (content == null) {
            content = "";
        }
        this.type = DataType.TEXT;
        this.alignPos = pos;
        this.fontSize = fontSize;
        this.page = page;
        try {
            this.content = content.getBytes(MPosPrintLine.CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The limit counts encoded bytes, not characters: GBK takes two bytes per Chinese
        // character, so about 500 of them fit.
        if (this.content.length > 1000) {
            throw new IllegalArgumentException(
                    "Content too long! Length Scope: 0 ~ 1000");
        }
    }

}
