package com.zaltavex.cwget;

import java.io.File;

/** One entry of the file chooser: the file and the text shown for it. */
public class Item {
    public final File file;
    public final String text;

    public Item(File file, String text) {
        this.file = file;
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
