/*
 * Checks a typed event code against the API before letting the user into the app. The button
 * handler trims the input, stops on an empty code with a toast, and otherwise asks the API for
 * that event. Only a successful answer stores the code under the USER_ID preference, which later
 * screens read as the event id, and moves on to Act_Home.
 */
package com.valmerel.kse2017;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valmerel.kse2017.GCM.Event_DAO;
import com.valmerel.kse2017.util.BudUtil;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks for an event code and, when the API knows that event, opens Act_Home for it.
 */
public class Act_CodeCertification extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_codecertification);

        EditText et_code = findViewById(R.id.et_code);
        Button bt_ok = findViewById(R.id.bt_ok);

        bt_ok.setOnClickListener(view -> {
            String code = et_code.getText().toString().trim();
            if (code.isEmpty()) {
                Toast.makeText(this, R.string.msg_code_empty, Toast.LENGTH_LONG).show();
                return;
            }

            Imp_API.create().getEventId(code, new Callback<Event_DAO>() {
                @Override
                public void success(Event_DAO event_dao, Response response) {
                    // Written only inside success, so this screen never stores a code the API
                    // rejected.
                    BudUtil.setShareValue(Act_CodeCertification.this, "USER_ID", code);
                    startActivity(new Intent(Act_CodeCertification.this, Act_Home.class));
                    // finish() takes this screen off the back stack, so Back from Act_Home does
                    // not return to code entry.
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    // Any failed request, including an unknown code, leaves the user here with the
                    // error text.
                    new AlertDialog.Builder(Act_CodeCertification.this)
                            .setMessage(error.getMessage())
                            .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                            .show();
                }
            });
        });
    }
}
