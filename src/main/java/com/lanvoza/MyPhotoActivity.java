/*
 * Activity that shows one photo. onCreate decodes a Photo from the JSON "photo" extra and keeps an
 * optional "toast" message, and onStart loads the photo's URL into the image view with Picasso and
 * shows the message.
 */
package com.lanvoza;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.model.Photo;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class MyPhotoActivity extends MasterActivity {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    /**
     * Package-private so the view-binding subclass can assign it once the layout is set.
     */
    ImageView imageViewMyPhoto;

    private Photo photo;
    private String toast;

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final String strPhoto = intent.getStringExtra("photo");
        toast = intent.getStringExtra("toast");
        final ObjectMapper objectMapper = new ObjectMapper();
        try {
            photo = objectMapper.readValue(strPhoto, new TypeReference<Photo>(){});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        getSupportActionBar().setTitle("");

        if (photo != null) {
            Picasso.get().load(photo.getUrl()).into(imageViewMyPhoto);
        }

        // toast is never cleared, so the message is shown again on every onStart, for example when
        // returning to the screen.
        if (toast != null) {
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }
}
