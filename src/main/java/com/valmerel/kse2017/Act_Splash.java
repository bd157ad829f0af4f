/*
 * Shows a splash screen that makes sure a messaging token is stored, asks for storage write
 * permission, then looks up the event over HTTP before opening Act_Home. If onCreate finds no
 * token yet, tokenReceiver waits for the local broadcast from FcmInstanceIDListenerService. Either
 * way the flow runs through doRequestPermission, checkPermissions and goActivity. goActivity is
 * reached whether permission is granted or refused. A successful lookup opens Act_Home with the
 * noti and id extras, and a failed one shows the error before finishing.
 */
package com.valmerel.kse2017;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valmerel.kse2017.Beacon.AppService;
import com.valmerel.kse2017.GCM.Event_DAO;
import com.valmerel.kse2017.util.BudUtil;

import java.util.concurrent.TimeUnit;

import io.fabric.sdk.android.Fabric;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class Act_Splash extends Activity {

    /**
     * Set in onCreate and used by the receiver and the Retrofit callbacks for shared values,
     * dialogs and intents.
     */
    Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.act_splash);

        mContext = this;

        // 토큰이 아직 없으면 발급될 때까지 기다린다.
        String token = FirebaseInstanceId.getInstance().getToken();
        // getToken returns null until a token has been issued; onCreate then does nothing more,
        // and the flow resumes in tokenReceiver.
        if (token == null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
        } else {
            BudUtil.setShareValue(mContext, "USER_GCM", token);
            doRequestPermission();
        }

    }

    /**
     * A broadcast without a token extra is ignored, leaving the splash waiting for the next one.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("token");
            if (token != null) {
                // One second after the token arrives, observeOn brings the subscriber back to the
                // main thread, as in goActivity.
                Observable.just(1).delay(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(i -> {
                    //토 큰을 받았으므로 유저 식별값을 넣는다.
                    BudUtil.setShareValue(mContext, "USER_GCM", token);
                    Log.e("Act_Splash", "token received");

                    //바로 등록처리로 넘어간다.
                    doRequestPermission();
                });
            }
        }
    };

    /**
     * 권한 획득을 요청한다.
     */
    @SuppressLint("HardwareIds")
    final void doRequestPermission() {

        // Copies the stored token to UserInfo as well, so both keys match before the server call.
        BudUtil.setShareValue(mContext, "UserInfo", BudUtil.getShareValue(mContext, "USER_GCM"));

        checkPermissions();

    }

    /**
     * Only success or failure of the lookup for the fixed id "kse2017" decides what happens next;
     * the returned event object is not read.
     */
    private void goActivity() {
        //Imp_API 객체 생성.
        RestAdapter mAdapter = new RestAdapter.Builder()
                .setEndpoint("http://service.example:8002/")
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        Imp_API impApi = mAdapter.create(Imp_API.class);

        impApi.getEventId("kse2017", new Callback<Event_DAO>() {

            @Override
            public void success(Event_DAO event_dao, Response response) {
                BudUtil.setShareValue(mContext, "USER_ID", "kse2017");

                Observable.just(1).delay(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
                    // The beacon service is started only when beacons are enabled in BudUtil and
                    // the device runs API 20 (KITKAT_WATCH) or newer. The running check uses
                    // AppService's full class name, so moving or renaming that class means
                    // updating the string.
                    if (BudUtil.useBeacon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        //서비스가 실행중이지 않을 경우 다시 실행한다.
                        if (!BudUtil.getInstance().isServiceRunning(mContext, "com.valmerel.kse2017.Beacon.AppService")) {
                            // 비콘 서비스 실행
                            startService(new Intent(Act_Splash.this, AppService.class));
                        }
                    }

                    boolean noti;
                    String id;
                    try {
                        // If the extras are absent, noti is false and id is null, and those values
                        // are still passed to Act_Home.
                        noti = getIntent().getBooleanExtra("noti", false);
                        id = getIntent().getStringExtra("id");
                        startActivity(new Intent(mContext, Act_Home.class).putExtra("noti", noti).putExtra("id", id));
                    } catch (NullPointerException e) {
                        startActivity(new Intent(mContext, Act_Home.class));
                    }

                    finish();
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // BadTokenException is thrown when the activity window is no longer valid, for
                // example after the splash closed during the request. It is caught so the callback
                // does not crash, and no dialog appears.
                try {
                    //이벤트 아이디 획득에 오류가 있을 경우 어탭 종료한다.
                    new AlertDialog.Builder(mContext)
                            .setMessage(error.getMessage())
                            .setPositiveButton(getString(R.string.ok), (d, i) -> {
                                d.dismiss();
                                finish();
                            })
                            .show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Below API 23 the permission is granted at install, so the flow continues directly. On API 23
     * and newer, when a rationale is due, the code shows a toast and continues without asking.
     * Otherwise it requests the permission with code 1 and waits for onRequestPermissionsResult.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED) {
                goActivity();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();
                    goActivity();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        } else {
            goActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the receiver from getting token broadcasts once the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);

        try {
            getIntent().removeExtra("noti");
            getIntent().removeExtra("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request permission callback
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only code 1, the one checkPermissions uses, is handled; an empty grantResults, as on a
        // cancelled request, counts as refused.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();
                }
                // Runs after a grant and after a refusal alike, so refusing only adds the toast.
                goActivity();
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
