/*
 * End-of-game summary dialog showing points, blocks and level, each beside a scaled icon, with the
 * block icon chosen by popularBlock. The caller sets the package-private fields before showing it,
 * because onCreateView reads them once while building the view. Dismissal hands control back to
 * the host in a fixed order: switch to the index layout, request an interstitial ad, then call
 * onGameOverDialogExit. The host activity must be a MainActivity for the cast in onCreateView to
 * succeed.
 */
package com.fennelin.boxtris;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class GameOverDialog extends DialogFragment {

    MainActivity callingActivity;
    int points = 0;
    int blocks = 0;
    int level = 0;
    int blockSize = 64;
    int popularBlock = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        callingActivity = (MainActivity)getActivity();

        View v = inflater.inflate(R.layout.game_over_dialog, container);

        // Resizes the dialog window when the soft keyboard appears instead of letting it cover the
        // content.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Typeface myTypeface = Typeface.createFromAsset(callingActivity.getAssets(), "seaside.ttf");

        TextView points_text = v.findViewById(R.id.g_o_points_text);
        points_text.setText(String.valueOf(this.points));
        points_text.setTypeface(myTypeface);
        TextView blocks_text = v.findViewById(R.id.g_o_blocks_text);
        blocks_text.setText(String.valueOf(this.blocks));
        blocks_text.setTypeface(myTypeface);
        TextView level_text = v.findViewById(R.id.g_o_level_text);
        level_text.setTypeface(myTypeface);
        level_text.setText(String.valueOf(this.level));

        ImageView points_img = v.findViewById(R.id.g_o_points_img);
        points_img.setImageBitmap(this.getBitmap("points"));
        ImageView blocks_img = v.findViewById(R.id.g_o_blocks_img);
        // The drawable name is built from the block id, so popularBlock 3 loads the drawable named
        // "block_3".
        blocks_img.setImageBitmap(this.getBitmap("block_" + String.valueOf(this.popularBlock) ));
        ImageView level_img = v.findViewById(R.id.g_o_level_img);
        level_img.setImageBitmap(this.getBitmap("level"));

        Button exitButton = v.findViewById(R.id.closeInputButton);
        exitButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                close();
            }
        });

        return v;
    }


    /**
     * Resolves a drawable by its name at runtime, so the name must match an existing drawable
     * resource; the bitmap is then stretched to a blockSize square (64 by 64 by default) without
     * keeping its aspect ratio.
     */
    private Bitmap getBitmap(String name){
        int resID = getResources().getIdentifier(name, "drawable", getContext().getApplicationContext().getPackageName());
        final Bitmap bmp= BitmapFactory.decodeResource(getResources(), resID);
        return Bitmap.createScaledBitmap(bmp, this.blockSize, this.blockSize, true);
    }

    public void close(){
        this.dismiss();
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // callingActivity is assigned in onCreateView, so this relies on the view having been
        // created before dismissal.
        callingActivity.switchView("indexLayout", "");
        callingActivity.showInterstitialAd();
        callingActivity.onGameOverDialogExit();
    }
}
