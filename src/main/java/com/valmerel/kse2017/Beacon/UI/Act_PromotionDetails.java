/*
 * Loads one promotion using the event id from USER_ID and the promotion id from the "id" extra,
 * then fills the title and text views. The request is asynchronous, so until it answers the views
 * keep what the layout gives them.
 */
package com.valmerel.kse2017.Beacon.UI;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.valmerel.kse2017.Beacon.Promotion_DAO;
import com.valmerel.kse2017.Imp_API;
import com.valmerel.kse2017.R;
import com.valmerel.kse2017.util.BudUtil;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows the title and text of the promotion in the "id" extra; an unknown one shows the error and closes.
 */
public class Act_PromotionDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_promotiondetails);

        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_msg = findViewById(R.id.tv_msg);

        Imp_API.create().getPromotion(BudUtil.getShareValue(this, "USER_ID"), getIntent().getStringExtra("id"), new Callback<Promotion_DAO>() {
            @Override
            public void success(Promotion_DAO promotion, Response response) {
                // On Android, Retrofit 1 delivers callbacks on the main thread, so the views can
                // be set here without runOnUiThread.
                tv_title.setText(promotion.title);
                tv_msg.setText(promotion.text);
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(Act_PromotionDetails.this, error.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
