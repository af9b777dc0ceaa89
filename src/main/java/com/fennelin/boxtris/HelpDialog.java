/*
 * Shows the help layout in an untitled dialog and notifies the host MainActivity through
 * onHelpDialogExit whenever it is dismissed, by its close button or otherwise.
 */
package com.fennelin.boxtris;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

public class HelpDialog extends DialogFragment {

    MainActivity callingActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        callingActivity = (MainActivity)getActivity();

        View v = inflater.inflate(R.layout.help_layout, container);

        Button close = v.findViewById(R.id.exitHelp);
        close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                close();
            }
        });

        return v;
    }

    public void close(){
        this.dismiss();
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // callingActivity is set only in onCreateView, so the view must have been built before
        // this runs.
        callingActivity.onHelpDialogExit();
    }
}
