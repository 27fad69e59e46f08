/*
 * Shows a list dialog for picking a file. The constructor opens the folder that holds lastPath, or
 * external storage. refresh refills the shared items list and redraws through the adapter. A click
 * on a folder or on ".." calls refresh again. A click on a file closes the dialog and calls the
 * listener given to setFileListener. Callers build it, set the listener, then call showDialog.
 */
package com.zaltavex.cwget;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A dialog that lists a folder: ".." goes up, a folder opens, a file is handed to the listener
 * and the dialog closes. With a file name ending given, only files with that ending are listed.
 */
public class FileChooser {
    private static final String PARENT_DIR = "..";

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private final AlertDialog dialog;
    private final String fileEnding;
    private final ArrayList<Item> items = new ArrayList<Item>();
    private final ListAdapter adapter;
    private FileSelectedListener fileListener;

    public FileChooser(Activity activity, String lastPath, String fileEnding) {
        this.fileEnding = fileEnding;
        ListView list = new ListView(activity);
        adapter = new ListAdapter(activity, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // which indexes items in the order refresh built them: "..", then folders, then
                // files.
                File chosen = items.get(which).file;
                if (chosen.isDirectory()) {
                    refresh(chosen);
                } else {
                    // The dialog is dismissed before the callback, so the listener may open
                    // another dialog.
                    dialog.dismiss();
                    if (fileListener != null) fileListener.fileSelected(chosen);
                }
            }
        });
        // The dialog must exist before the first refresh, because refresh sets its title.
        dialog = new AlertDialog.Builder(activity).setTitle(" ").setView(list).create();
        // lastPath names a file, so its parent folder is opened; for example "/sdcard/a/b.txt"
        // opens "/sdcard/a".
        File folder = (lastPath == null || lastPath.length() < 1) ? null : new File(lastPath).getParentFile();
        if (folder == null || !folder.isDirectory()) folder = Environment.getExternalStorageDirectory();
        refresh(folder);
    }

    public FileChooser setFileListener(FileSelectedListener fileListener) {
        this.fileListener = fileListener;
        return this;
    }

    public void showDialog() {
        dialog.show();
    }

    private void refresh(File folder) {
        items.clear();
        File parent = folder.getParentFile();
        // A root folder has no parent, so no ".." entry is added there.
        if (parent != null) items.add(new Item(parent, PARENT_DIR));
        // listFiles returns null for a folder that cannot be read, which leaves only "..".
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) items.add(new Item(f, f.getName() + "/"));
            }
            for (File f : files) {
                if (f.isDirectory()) continue;
                // The ending is compared without case, so "B.TXT" matches ".txt". A null ending
                // lists every file.
                if (fileEnding != null && !f.getName().toLowerCase().endsWith(fileEnding.toLowerCase())) continue;
                items.add(new Item(f, f.getName()));
            }
        }
        dialog.setTitle(folder.getAbsolutePath());
        adapter.notifyDataSetChanged();
    }
}
