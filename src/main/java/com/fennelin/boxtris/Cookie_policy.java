/*
 * Shows a one-time cookie-policy dialog and records in private shared preferences that the user
 * has seen it. A caller first calls showDialog with a context, which loads the preferences into
 * sharedPref and reports whether the isFirstRun flag is still true (true when it was never
 * stored). setData writes through that same field, so showDialog must run first on the same
 * instance. Either button marks the flag false and stores policy version 1 before dismissing; the
 * more button also tries to open the policy link first.
 */
package com.fennelin.boxtris;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

public class Cookie_policy extends DialogFragment {

    SharedPreferences sharedPref;
    private SharedPreferences.Editor editor = null;

    public boolean showDialog(Context p_cont) {
        sharedPref = p_cont.getSharedPreferences("com.fennelin.boxtris.cookie", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("isFirstRun", true);
    }

    public void setData(){
        editor = sharedPref.edit();
        editor.putBoolean("isFirstRun", false);
        editor.putInt("policy_version", 1);
        // commit writes synchronously, so the flag is on disk before the dialog is dismissed on
        // the next step.
        editor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cookie_policy, container);

        Button moreButton = v.findViewById(R.id.cookie_more);
        moreButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.cookie_policy_link)));
                // The view intent is launched before setData and close, so the policy link opens
                // and the flag is still recorded.
                MyStartActivity(intent);
                setData();
                close();
            }
        });

        Button okButton = v.findViewById(R.id.cookie_button);
        okButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setData();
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
    }

    /**
     * Returns false instead of throwing when no installed app can handle the intent, so a device
     * without a browser still reaches setData and close in the click handler.
     */
    private boolean MyStartActivity(Intent aIntent) {
        try {
            startActivity(aIntent);
            return true;
        }
        catch (ActivityNotFoundException e){
            return false;
        }
    }

}
