/*
 * Fetches one image from the event API on a worker thread, decodes it with BitmapFactory and shows
 * it in the ImageView. The title and bar colour come from intent extras, and a colour string that
 * Color.parseColor cannot read throws. A network or read error appears as a toast, and the screen
 * stays open.
 */
package com.valmerel.kse2017;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.Toast;

import com.valmerel.kse2017.util.BudUtil;

import java.io.IOException;
import java.io.InputStream;

import retrofit.RetrofitError;

/**
 * Shows the "title" on a bar of the "color" extra, and the event's image "imageName".
 */
public class Act_PhotoView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_photoview);

        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getIntent().getStringExtra("color"))));

        ImageView iv_photo = findViewById(R.id.iv_photo);
        String eventId = BudUtil.getShareValue(this, "USER_ID");
        String imageName = getIntent().getStringExtra("imageName");

        new Thread(() -> {
            // Try-with-resources closes the response stream after decoding, whether decoding
            // succeeded or not.
            try (InputStream in = Imp_API.create().getFile(eventId, "image", imageName).getBody().in()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // The bitmap is posted back because views may be touched only on the UI thread.
                runOnUiThread(() -> iv_photo.setImageBitmap(bitmap));
            } catch (RetrofitError | IOException e) {
                runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
