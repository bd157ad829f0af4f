/*
 * Fetches the event's promotions for the id in USER_ID and lists them. ArrayAdapter shows each row
 * through toString, which Promotion_DAO defines as the title. The click listener is attached only
 * after the list arrives and passes the tapped promotion's id to Act_PromotionDetails. A failed
 * fetch leaves the list empty and shows the error in a toast.
 */
package com.valmerel.kse2017.Beacon.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.valmerel.kse2017.Beacon.Promotion_DAO;
import com.valmerel.kse2017.Imp_API;
import com.valmerel.kse2017.R;
import com.valmerel.kse2017.util.BudUtil;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the event's promotions by title; choosing one opens its details.
 */
public class Act_Promotion extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_promotion);

        ListView listView = findViewById(R.id.lv_promotion);

        Imp_API.create().getPromotions(BudUtil.getShareValue(this, "USER_ID"), new Callback<List<Promotion_DAO>>() {
            @Override
            public void success(List<Promotion_DAO> promotions, Response response) {
                listView.setAdapter(new ArrayAdapter<>(Act_Promotion.this, android.R.layout.simple_list_item_1, promotions));
                // position indexes the same list the adapter displays, so the tapped row and the
                // promotion always agree.
                listView.setOnItemClickListener((parent, view, position, id) ->
                        startActivity(new Intent(Act_Promotion.this, Act_PromotionDetails.class)
                                .putExtra("id", promotions.get(position).id)));
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(Act_Promotion.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
