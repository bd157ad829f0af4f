/*
 * Streams one file from the event API into app-specific external storage on a worker thread, then
 * opens it through a FileProvider URI. The event id comes from the USER_ID preference, and the
 * name and folder type come from the intent. Success and failure both go back to the UI thread and
 * finish the activity, so the screen lasts only as long as the download.
 */
package com.valmerel.kse2017;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valmerel.kse2017.util.BudUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.RetrofitError;
import retrofit.mime.TypedInput;

/**
 * Downloads the event's document ("pdfName", "type" = resource or abstract) into external storage,
 * showing progress, then hands it to the device's PDF viewer.
 */
public class Act_PdfView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pdfview);

        ProgressBar progress = findViewById(R.id.progress);
        String pdfName = getIntent().getStringExtra("pdfName");
        String type = getIntent().getStringExtra("type");
        String eventId = BudUtil.getShareValue(this, "USER_ID");
        // The file is named after pdfName, so fetching the same name again overwrites the earlier
        // copy.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), pdfName);

        // getFile returns a Response instead of taking a Callback, so it blocks and must stay off
        // the main thread.
        new Thread(() -> {
            try {
                TypedInput body = Imp_API.create().getFile(eventId, type, pdfName).getBody();
                progress.setMax((int) body.length());
                try (InputStream in = body.in(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which is where the loop stops.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        progress.incrementProgressBy(n);
                    }
                }
                runOnUiThread(() -> {
                    // The authority must match a FileProvider declared for this package, or
                    // getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
                    // The read grant lets the outside viewer open a file private to this app.
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    finish();
                });
            } catch (RetrofitError | IOException e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                });
            }
        }).start();
    }
}
