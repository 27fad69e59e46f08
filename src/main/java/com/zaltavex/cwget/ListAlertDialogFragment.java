/*
 * Builds an AlertDialog list from string arguments and reports the tapped entry to the hosting
 * activity through OnItemClickListener. onCreateDialog reads items_count, then items_text_0 up to
 * items_text_{count-1} as the shown rows. The file, popup tag and two language strings stored by
 * SetItems ride along unchanged in every callback, so SetItems has to run before a tap for them to
 * arrive.
 */
package com.zaltavex.cwget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;

/**
 * A list popup built from the arguments items_count, items_text_N, items_val_N, list_title and
 * cancel_text. A tap on entry N hands N and items_val_N back to the activity; cancel hands -1.
 */
public class ListAlertDialogFragment extends DialogFragment {

    public interface OnItemClickListener {
        void OnListAlertDialogClick(int vNum, String sVal, File flFileChoosed, String popup_tag, String srcLanguage, String dstLanguage);
    }

    /**
     * Until SetItems runs, callbacks carry a null file and empty tag and language strings.
     */
    private File file;
    private String popupTag = "";
    private String srcLanguage = "";
    private String dstLanguage = "";

    public void SetItems(File file, String popupTag, String srcLanguage, String dstLanguage) {
        this.file = file;
        this.popupTag = popupTag;
        this.srcLanguage = srcLanguage;
        this.dstLanguage = dstLanguage;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        int count = MainActivity.atoi2(args.getString("items_count"));
        String[] texts = new String[count];
        for (int i = 0; i < count; i++) texts[i] = args.getString("items_text_" + i);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("list_title"))
                .setItems(texts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based row index into texts, so items_val_N pairs with
                        // items_text_N; a tap on the third row hands back 2 and items_val_2.
                        handBack(which, args.getString("items_val_" + which));
                    }
                })
                .setNegativeButton(args.getString("cancel_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button hands back -1 and an empty value, which no row can
                        // produce since rows start at 0.
                        handBack(-1, "");
                    }
                })
                .create();
    }

    /**
     * The hosting activity must implement OnItemClickListener, or this cast throws
     * ClassCastException at tap time.
     */
    private void handBack(int vNum, String sVal) {
        ((OnItemClickListener) getActivity()).OnListAlertDialogClick(vNum, sVal, file, popupTag, srcLanguage, dstLanguage);
    }
}
