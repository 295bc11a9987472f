/*
 * Packs the print lines for one page into a single payload: a page byte, a line-count byte, then
 * each line's frame from MPosPrintLine.toByteArray in list order.
 */
package com.landicorp.icbc.mpos.core.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class PrintContent {

    private int page;

    private List<MPosPrintLine> contents;

    public byte[] toByte() {
        ByteArrayOutputStream printDataOps = new ByteArrayOutputStream();
        // Only the low 8 bits of page are written.
        printDataOps.write((byte) page);
        // The count is one byte, so it stays exact only up to 255 lines; a null contents list
        // throws here.
        printDataOps.write((byte) contents.size());
        try {
            for (MPosPrintLine pl : contents) {
                printDataOps.write(pl.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return printDataOps.toByteArray();
    }

    /**
     * Leaves contents null; setContents must be called before toByte.
     */
    public PrintContent() {
    }

    public PrintContent(int pageIndex, List<MPosPrintLine> lines) {
        this.page = pageIndex;
        this.contents = lines;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public List<MPosPrintLine> getContents() {
        return contents;
    }

    public void setContents(List<MPosPrintLine> contents) {
        this.contents = contents;
    }
}
