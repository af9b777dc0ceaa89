/*
 * Dialog that asks for a player name and writes it into the host activity's settings holder and
 * its usernameText label. The field is prefilled with the current name unless that name is the
 * literal "username". A name is accepted only with at least 3 characters made of ASCII letters,
 * digits, underscore or dot; otherwise an error string is shown and the dialog stays open. Any
 * dismissal calls inputNameExit on the host.
 */
package com.fennelin.boxtris;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class inputName extends DialogFragment {

    MainActivity callingActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.name_input, container);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        callingActivity = (MainActivity)getActivity();

        final EditText inputName = v.findViewById(R.id.nameEditText);
        inputName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the error once the text reaches 3 characters, matching the length rule,
                // but does not recheck the allowed characters.
                if(s.length() >= 3 ){
                    TextView error_text = v.findViewById(R.id.user_error);
                    error_text.setText( "" );
                }
            }
        });

        if(!callingActivity.sh.username.equals("username")){
            inputName.setText(callingActivity.sh.username);
        }

        Button enter = v.findViewById(R.id.nameInputButton);
        enter.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View clicked) {
                EditText inputName = v.findViewById(R.id.nameEditText);

                if( inputName.getText().toString().length() > 2){
                    // For example "ab.c_1" passes, while "ab c" fails on the space and shows
                    // stringError1.
                    if( inputName.getText().toString().matches("^[A-Za-z0-9_.]+$")){
                        // Only the in-memory holder and the label change here; nothing is written
                        // to the database in this method.
                        callingActivity.sh.username = inputName.getText().toString();
                        TextView username_text = callingActivity.findViewById(R.id.usernameText);
                        username_text.setText( callingActivity.sh.username );
                        close();
                    }else{
                        TextView error_text = v.findViewById(R.id.user_error);
                        error_text.setText( getString(R.string.stringError1) );
                    }
                }else{
                    TextView error_text = v.findViewById(R.id.user_error);
                    error_text.setText( getString(R.string.nameError) );
                }

            }
        });
        return v;
    }

    public void close(){
        this.dismiss();
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        callingActivity.inputNameExit();
    }
}
