/*
 * Shows a sponsor dialog that can be left only with the OK button, because the back key is
 * consumed. On OK, a ticked checkbox records the current time under the shared key
 * StopShowingToday. An unticked checkbox removes that key, so the stored value reflects the last
 * choice made.
 */
package com.valmerel.kse2017;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.valmerel.kse2017.util.BudUtil;

import java.util.Calendar;

public class DialogAdActivity extends Activity {

    private CheckBox checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sponsor);

        Button okButton = findViewById(R.id.bt_ok);

        // Its state is read only when OK is pressed, not each time it is toggled.
        checkBox = findViewById(R.id.cb_today);

        okButton.setOnClickListener(new SubmitOnClickListener());

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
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

            if (v.getId() == R.id.bt_ok) {

                //체크했을 경우 오늘 그만 본다, ShardPref에 오늘날짜를 체크한다.
                if (checkBox.isChecked()) {
                    Calendar calendar = Calendar.getInstance();
                    // The saved value is the text form of the current Date, not a numeric
                    // timestamp.
                    BudUtil.setShareValue(getApplicationContext(), "StopShowingToday", String.valueOf(calendar.getTime()));
                }
                // 만약 체크박스 체크했다, 풀었다가 가능하므로
                // 지우는 로직을 추가한다.
                else {
                    BudUtil.removeShareValue(getApplicationContext(), "StopShowingToday");
                }

                finish();
            }
        }
    }
}
