/*
 * Shows a confirmation dialog and reports the choice through the Messenger passed in the messenger
 * extra. Cancel sends a message with what 1 and submit sends what 2, then the activity finishes.
 * onDestroy then sends one more message with what 0, so the receiver gets the click result
 * followed by a close notice. Back is consumed, so only the buttons close the dialog.
 */
package com.valmerel.kse2017;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class DialogActivity extends Activity {

    private Messenger mMessenger = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_dialog);

        // The messenger extra must be present, since every send below depends on it.
        mMessenger = getIntent().getParcelableExtra("messenger");

        Button cancelButton = findViewById(R.id.cancel);
        Button submitButton = findViewById(R.id.submit);

        // Both buttons share one listener type, which tells them apart by view id.
        cancelButton.setOnClickListener(new SubmitOnClickListener());
        submitButton.setOnClickListener(new SubmitOnClickListener());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Message.obtain leaves what at 0, which sets this message apart from the 1 and 2 sent on
        // clicks.
        Message msg = Message.obtain();

        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    private class SubmitOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            Message msg = Message.obtain();

            if (v.getId() == R.id.cancel) {
                msg.what = 1;
            } else {
                msg.what = 2;
            }

            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            finish();
        }
    }
}
