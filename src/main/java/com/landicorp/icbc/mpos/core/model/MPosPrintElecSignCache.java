/*
 * Print line carrying raw electronic-signature bytes for a page from 0 to MAX_PAGE, always at
 * normal font size.
 */
package com.landicorp.icbc.mpos.core.model;

public class MPosPrintElecSignCache extends MPosPrintLine {
	
    private static final long serialVersionUID = 1L;

    public MPosPrintElecSignCache(AlignPosition pos, byte page, byte[] content) {
        if (page < 0 || page > MAX_PAGE) {
            throw new IllegalArgumentException("Wrong Page, Page Scope : 0 ~ 4");
        }
        this.type = DataType.ELEC_SIGN_CACHE;
        this.fontSize = FontSize.NORMAL;
        this.alignPos = pos;
        this.page = page;
        // content is stored as given; a null array makes toByteArray throw.
        this.content = content;
    }

}
