/*
 * Shows the drawing result over the lock screen, keeps the display on, and shows the text from the
 * msg extra. The isWinner extra picks one of two layouts. "true" gives a blue background, the win
 * image and a button that asks for confirmation before closing. Any other value gives a red
 * background, the lose image and a button that closes at once.
 */
package com.valmerel.kse2017;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Act_drawing extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_drawing);

        assert getSupportActionBar() != null;
        getSupportActionBar().hide();

        // These flags let the screen appear and stay lit when it opens while the device is locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        final String isWinner = getIntent().getStringExtra("isWinner");

        ImageView iv_isWinner = findViewById(R.id.iv_isWinner);
        Button bt_close = findViewById(R.id.bt_close);

        TextView tv_msg = findViewById(R.id.tv_msg);

        tv_msg.setText(getIntent().getStringExtra("msg"));


        // isWinner must be present in the intent; it is compared as the text "true", not parsed as
        // a boolean.
        if (isWinner.equals("true")) {
            //배경과 텍스트 내용을 바꿔준다.
            iv_isWinner.setBackgroundColor(Color.parseColor("#0000ff"));
            iv_isWinner.setImageResource(R.mipmap.win);
            bt_close.setBackgroundColor(Color.TRANSPARENT);
            bt_close.setText("당첨자 확인");
            bt_close.setTextColor(Color.WHITE);

            //버튼을 누르면 확인 다이얼로그를 띄운다.
            bt_close.setOnClickListener(view -> {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.msg_drawing))
                        .setPositiveButton("확인", (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        })
                        .setNegativeButton("취소", (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .show();
            });

        } else {
            //배경과 텍스트 내용을 바꿔준다.
            iv_isWinner.setBackgroundColor(Color.parseColor("#ff0000"));
            iv_isWinner.setImageResource(R.mipmap.lose);
            bt_close.setBackgroundColor(Color.WHITE);
            bt_close.setTextColor(Color.BLACK);
            bt_close.setText("닫기");
            bt_close.setOnClickListener(view -> finish());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both extras are removed from the starting intent when the activity is destroyed.
        getIntent().removeExtra("msg");
        getIntent().removeExtra("isWinner");
    }
}
