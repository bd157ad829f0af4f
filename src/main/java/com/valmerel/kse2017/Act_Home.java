package com.valmerel.kse2017;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valmerel.kse2017.Beacon.AppService;
import com.valmerel.kse2017.Beacon.UI.Act_Promotion;
import com.valmerel.kse2017.Beacon.UI.Act_PromotionDetails;
import com.valmerel.kse2017.GCM.CallGCM;
import com.valmerel.kse2017.GCM.CallGCM_IMP;
import com.valmerel.kse2017.GCM.CallVerCheck;
import com.valmerel.kse2017.GCM.SessionInfo_DAO;
import com.valmerel.kse2017.util.BudUtil;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Act_Home extends AppCompatActivity implements CallVerCheck, CallGCM_IMP {
    public Context mContext;
    /**
     * Set when back navigation has redirected from an agenda detail or category page to the
     * all-agenda page, or from there to the agenda list. The next back press then moves one level
     * up (to the agenda list, then to the event home) instead of calling goBack. It is cleared
     * once the event home is reached.
     */
    private boolean isCategory = false;
    /**
     * The event base address followed by the stored USER_ID. It is built once in onCreate, so a
     * USER_ID change only takes effect when the activity is created again.
     */
    private String Url;
    public static WebView webView;
    ProgressBar progress;

    private Boolean isPopUp = false;

    boolean isLogin = false;
    /**
     * Starts true in each onCreate and becomes false once any location permission result (request
     * code 9) arrives, so onResume asks for fine location at most once per activity instance.
     */
    private boolean isfirst = true;
    /**
     * Static, so it is shared by every instance. onCreate resets it, and callVerCheck sets it
     * after showing its dialog. The update prompt therefore appears at most once per onCreate.
     */
    private static Boolean isCheck;

    /**
     * The fine-location request in onResume reuses this code, so results for both requests reach
     * the same branch of onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 9;

    /**
     * Static and true on first use. The first page load that finishes clears it and starts the
     * push registration in CallGCM. Only confirming the exit dialog sets it back to true, so the
     * next home screen registers again.
     */
    static Boolean isFirstGcm = true;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_home);

        mContext = this;
        // Lets a newly created screen show the version-update dialog again, even though a previous
        // instance already set the static flag.
        isCheck = false;
        isfirst = true;

        assert getSupportActionBar() != null;   //null check
        getSupportActionBar().hide();   //hide app title bar


        webView = findViewById(R.id.wb_home);
        progress = findViewById(R.id.progress);

        // LoadURl installs its own WebViewClient and WebChromeClient, which replace this plain
        // client as soon as the first page is requested.
        webView.setWebChromeClient(new WebChromeClient());

        //자바 스크립트 사용 설정
        webView.getSettings().setJavaScriptEnabled(true);

        //WebStorage사용 설정
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        // Pages can call these objects by name from JavaScript: window.android.setKeyboardDown(),
        // android_back.back(), android_home.home() and android_info.userInfo().
        webView.addJavascriptInterface(new AndroidBridge(), "android");
        webView.addJavascriptInterface(new AndroidBack(), "android_back");
        webView.addJavascriptInterface(new AndroidHome(), "android_home");
        webView.addJavascriptInterface(new AndroidGetUserInfo(), "android_info");

        //Network Cache 사용 안함 (항상 서버에서 페이지 Load하도록)
        WebSettings webSettings = webView.getSettings();
        // LOAD_NO_CACHE makes every page load come from the network, so server changes to the web
        // app show up without clearing a cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Example: a stored USER_ID of 42 gives the base address with 42 appended after the event
        // path, which is the event home page that the back handling below compares against.
        Url = "http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID"));

        //웹뷰 mixed contents 이슈 정의(http 와 https 를 섞어서 이미지를 불러올때 발생)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            // 하드웨어 가속 레이어 사용
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // 웹뷰 디버깅 활성화(크롬 개발자 도구 사용)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is turned on only when the installed build has the
            // debuggable flag set in its manifest.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }


        // Below KitKat the WebView needs an explicit location for the Web SQL database enabled
        // above. Later versions manage that path themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String databasePath = getApplicationContext().getDir("database",Context.MODE_PRIVATE).getPath();
            webView.getSettings().setDatabasePath(databasePath);
        }


        // After a configuration change or process restore, the address saved in
        // onSaveInstanceState is reopened instead of the event home.
        if (savedInstanceState == null) {
            LoadURl(Url);
        } else {
            LoadURl(savedInstanceState.getString("url"));
        }

        checkBT();

        FcmListenerService.isHomeOpen = true;
        String token = BudUtil.getShareValue(mContext, "USER_GCM");

        // Sets the device_token cookie and reports the token to the server before the second load
        // below. That load therefore runs after the cookie exists.
        isDoneToken(token);

        if (savedInstanceState == null) {
            LoadURl(Url);
        } else {
            LoadURl(savedInstanceState.getString("url"));
        }
        // A launch carrying the noti extra, such as one from a push notification, also opens the
        // promotion details screen on top of home for the given id. onStop removes these extras
        // from this activity's intent.
        boolean noti = getIntent().getBooleanExtra("noti", false);
        if (noti) {
            String id = getIntent().getStringExtra("id");
            Intent i = new Intent(mContext, Act_PromotionDetails.class);
            i.putExtra("id", id);
            startActivity(i);
        }

        // Check Ad
        if (BudUtil.sponsorPopup) {
            showAdDialog();
        }
    }

    /**
     * Does nothing unless beacons are enabled in BudUtil and the device runs Android M or later.
     * Each prompt is started independently, so the Bluetooth, location-settings and permission
     * screens can all be raised in one pass. A granted result for the coarse-location request
     * starts AppService in onRequestPermissionsResult.
     */
    private void checkBT() {
        if (BudUtil.useBeacon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A device without a Bluetooth adapter also gets the enable request, because the null
            // case falls into the same branch.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enableBtIntent);
            }

            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(locationIntent);
            }

            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
    }

    /**
     * Starts loading the given address and installs the clients that route every later navigation,
     * page event and console message. shouldOverrideUrlLoading returns true for every URL, so the
     * WebView never follows a link on its own: each link either starts a native action or is
     * loaded explicitly by the final else branch.
     */
    public void LoadURl(String Url) {
        webView.loadUrl(Url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("cfm://m/event/")) {
                    String pdfName = url;

                    String type = "";

                    if (url.matches(".*resource.*")) {
                        pdfName = pdfName.replace("cfm://m/event/kse/resource/", "").trim();
                        type = "resource";
                    } else {
                        pdfName = pdfName.replace("cfm://m/event/kse/abstract/", "").trim();
                        type = "abstract";
                    }

                    if (pdfName != null && pdfName.length() > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // checkStoragePermission returns true only if permission was already
                            // granted. Otherwise it only raises the request, and this tap opens
                            // nothing: the user has to tap the link again after granting.
                            if (checkStoragePermission()) {
                                Intent i = new Intent(mContext, Act_PdfView.class)
                                        .putExtra("pdfName", pdfName).putExtra("type", type);
                                startActivity(i);
                            }
                        } else {
                            Intent i = new Intent(mContext, Act_PdfView.class)
                                    .putExtra("pdfName", pdfName).putExtra("type", type);
                            startActivity(i);
                        }
                    }
                } else if (url.startsWith("tel")) {
                    // Stored in the field so that onRequestPermissionsResult can place the call to
                    // this number once CALL_PHONE is granted.
                    tel = url;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            try {
                                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
                            } catch (SecurityException e) {
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
                            }
                        } else
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
                    } else {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
                    }


                } else if (url.startsWith("mailto")) {
                    // Everything after mailto: becomes the single recipient of an ACTION_SEND
                    // intent, shown through a chooser so the user can pick the mail app.
                    url = url.replace("mailto:", "").trim();
                    Intent ei = new Intent(Intent.ACTION_SEND);
                    ei.setType("plain/text");
                    ei.putExtra(Intent.EXTRA_EMAIL, new String[]{url});
                    startActivity(Intent.createChooser(ei, "Sending EMail"));
                } else if (url.startsWith("cfm://exit")) {
                    // Logging out removes the stored USER_ID and closes the screen. The next
                    // launch then builds its address without the old user.
                    BudUtil.removeShareValue(mContext, "USER_ID");
                    finish();
                }
//				 외부 브라우저 연결
                else if (url.startsWith("unsafe:cfm://link/")) {

                    String url_link = "";
                    if (url.replace("unsafe:cfm://link/", "").trim().matches(".*https?://.*")) {
                        url_link = url.replace("unsafe:cfm://link/", "").trim();
                    } else {
                        url_link = "http://" + url.replace("unsafe:cfm://link/", "").trim();
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_link));
                    // setPackage restricts the VIEW intent to that one browser package. If that
                    // package is not installed, startActivity finds no handler.
                    intent.setPackage("com.android.chrome");
                    startActivity(intent);

                } else if (url.startsWith("cfm://link/")) {

                    String url_link = url.replace("cfm://link/", "").trim();

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_link));
                    intent.setPackage("com.android.chrome");
                    startActivity(intent);

                } else if (url.startsWith("cfm://qa/sendOk")) {

                } else if (url.startsWith("cfm://close")) {

                    // On Lollipop and later this URL is consumed and nothing happens. Only older
                    // versions step back in history.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        webView.goBack();
                    }
                } else if (url.startsWith("cfm://testEvent")) {
                    // Finishing home after starting code certification means that back from that
                    // screen does not return here.
                    startActivity(new Intent(mContext, Act_CodeCertification.class));
                    finish();
                } else if (url.startsWith("cfm://showPopover")) {

                    // The pattern [||] is a regex character class matching one '|' character, so a
                    // double bar leaves an empty piece between the parts, and the loop drops it.
                    // Example: Title||red||pic.png splits into Title, "", red, "", pic.png and
                    // keeps Title, red, pic.png. Fewer than three pieces make the get calls throw,
                    // and that exception is caught below.
                    String[] tmpContents = url.replace("cfm://showPopover/", "").trim().split("[||]");
                    ArrayList<String> mStrings = new ArrayList<>();

                    for (String tmpContent : tmpContents) {
                        if (!tmpContent.equals("")) {
                            mStrings.add(tmpContent);
                        }
                    }

                    try {
                        Intent intent = new Intent(mContext, Act_PhotoView.class)
                                .putExtra("title", mStrings.get(0))
                                .putExtra("color", mStrings.get(1))
                                .putExtra("imageName", mStrings.get(2));
                        startActivity(intent);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                } else if (url.startsWith("https://maps.google.com/")) {
                    // FLAG_ACTIVITY_SINGLE_TOP reuses a map screen already at the top of the task
                    // instead of stacking a second one.
                    startActivity(new Intent(getApplicationContext(), Act_MapView.class)
                            .putExtra("map", url)
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } else if (url.startsWith("https://www.google.com/mps")) {

                } else if (url.startsWith("cfm://loginOk/")) {

                    try {
                        // The rest of the URL is URL-decoded as UTF-8 and stored as UserInfo.
                        // pullUserInfo later passes this value back to the page when it calls
                        // android_info.userInfo().
                        String temp = URLDecoder.decode(url.replace("cfm://loginOk/", "").trim(), "utf-8");

                        BudUtil.setShareValue(mContext, "UserInfo", temp);

                        Log.e("loginOk", temp);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                } else if (url.startsWith("cfm://loginPopShow")) {
                    isLogin = true;
                } else if (url.startsWith("cfm://loginPopClose")) {
                    isLogin = false;
                } else if (url.startsWith("cfm://promotion")) {
                    startActivity(new Intent(mContext, Act_Promotion.class));
                } else if (url.startsWith("cfm://agendaAll") || url.startsWith("cfm://agendaList")) {

                } else if (url.startsWith("cfm://bookmark")) {
                    // The session is fetched asynchronously with Retrofit. The reminder choice
                    // dialog appears only after the response arrives, and the alarm is built from
                    // the returned session, room and date data.
                    final String sessionId = url.replace("cfm://bookmark/", "").trim();
                    Imp_API.create().getSessionInfo("kse2017", sessionId, new Callback<SessionInfo_DAO>() {
                        @Override
                        public void success(final SessionInfo_DAO sessionInfo, Response response) {
                            CharSequence[] info = new CharSequence[]{"5분전", "10분전", "15분전", "알람 설정하지 않음"};
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("알람을 설정을 하시겠습니까?");
                            builder.setItems(info, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Items 0 to 2 map to 5, 10 and 15 minutes before the start.
                                    // Item 3 ("no alarm") matches no case, so time stays -1 and no
                                    // alarm is set.
                                    int time = -1;

                                    switch (which) {
                                        case 0:
                                            time = 5;
                                            break;
                                        case 1:
                                            time = 10;
                                            break;
                                        case 2:
                                            time = 15;
                                            break;
                                    }

                                    if (time > 0) {
                                        setAlarm(sessionInfo, time);
                                    }
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            try {
                                new AlertDialog.Builder(mContext)
                                        .setMessage(error.getMessage())
                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                                        .show();
                            } catch (WindowManager.BadTokenException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else if ((url.startsWith("cfm://del-bookmark"))) {
                    String sessionId = url.replace("cfm://del-bookmark/", "").trim();
                    // A session with no stored alarm makes get return null, and unboxing it into
                    // requestCode throws. The catch swallows that, so nothing is cancelled and the
                    // map is left as it was.
                    Map<String, Integer> sessionAlaram = BudUtil.getStringObjectPref(mContext, "SessionAlaram");
                    try {
                        int requestCode = sessionAlaram.get(sessionId);
                        if (requestCode >= 0) {
                            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                            Intent intent = new Intent(Act_Home.this, AlarmReceive.class);
                            // Rebuilds a PendingIntent with the same request code and AlarmReceive
                            // target that setAlarm used, so that AlarmManager.cancel removes the
                            // scheduled alarm. The session's entry is then dropped from the stored
                            // map.
                            PendingIntent sender = PendingIntent.getBroadcast(mContext,
                                    requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            am.cancel(sender);

                            sessionAlaram.remove(sessionId);
                            BudUtil.setStringObjectPref(mContext, "SessionAlaram", sessionAlaram);
                        }

                    } catch (Exception ignored) {

                    }


                } else if (url.startsWith("http") && !"app.events.example".equals(Uri.parse(url).getHost())) {
                    // 행사 페이지가 아닌 사이트는 앱 브리지가 없는 외부 브라우저에서 연다.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    // Remaining addresses, such as pages on the event host, are loaded in this
                    // WebView. That is the only path by which an in-page link navigates.
                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
                // Push registration waits for the first finished page, because getGCM later calls
                // saveToken() in that page.
                if (isFirstGcm) {
                    isFirstGcm = false;
                    new CallGCM().GcmCall(mContext, Act_Home.this, Act_Home.this);
                }

                Log.e("Act_Home", url);

                // Only the all-agenda page may rotate with the sensor. Every other page is locked
                // to portrait, so leaving the agenda rotates the screen back.
                if (url.equals("http://app.events.example/#/event/"
                        .concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all")))) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progress.setVisibility(View.VISIBLE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
            }

            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {

                try {
                    Log.e("logs", consoleMessage.message());

                    // Console output doubles as a command channel. "home" runs the same reset as
                    // android_home.home(), and "all" is ignored. Any other message is split on
                    // single quotes: a message like show 'x maps y' yields x maps y, which opens
                    // the map view. A message without a quote makes temp[1] throw, and the catch
                    // only passes the message on.
                    if (consoleMessage.message().trim().equals("home")) {
                        new AndroidHome().home();
                    } else if (consoleMessage.message().trim().equals("all")) {

                    } else {
                        String[] temp = consoleMessage.message().split("'");
                        if (temp[1].matches(".*maps.*")) {
                            startActivity(new Intent(getApplicationContext(), Act_MapView.class)
                                    .putExtra("map", temp[1]));
                        }
                    }
                } catch (Exception e) {
                    return super.onConsoleMessage(consoleMessage);
                }
                return super.onConsoleMessage(consoleMessage);
            }

        });
    }

    class AndroidBridge {
        @JavascriptInterface
        public void setKeyboardDown() {
            // The keyboard is hidden from a Handler callback instead of directly inside the bridge
            // call. If nothing has focus, getCurrentFocus returns null and getWindowToken throws
            // inside that callback.
            new Handler().postDelayed(() -> {
                Activity activity = (Activity) mContext;

                InputMethodManager inputMethodManager = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                inputMethodManager.hideSoftInputFromWindow(
                        activity.getCurrentFocus().getWindowToken(),
                        0);
            }, 0);
        }
    }

    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it starts the
     * request with code 1 and returns false. The result handler only shows a toast on denial; it
     * does not retry the action.
     */
    final boolean checkStoragePermission() {
        boolean flag = false;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            flag = true;
        }
        return flag;
    }

    private static final int PERMISSION_REQUEST_CALL_PHONE = 2;
    String tel;

    public void setAlarm(SessionInfo_DAO sessionInfo, int time) {

        // Example message: [14:30] Keynote, Hall A, built from the start time, the title and the
        // room name.
        String msg = "[" + sessionInfo.session.startTime + "] "
                + sessionInfo.session.title + ", " + sessionInfo.room.roomName;

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceive.class);
        intent.putExtra("msg", msg);
        intent.putExtra("sessionId", sessionInfo.session.id);

        // The request code distinguishes this alarm's PendingIntent from other sessions' alarms,
        // because intents to the same receiver that differ only in extras would otherwise be
        // treated as the same PendingIntent.
        int requestCode = BudUtil.genUniquNumber(mContext, "SessionAlaram");

        String[] dates = sessionInfo.date.date.split("-");
        String[] times = sessionInfo.session.startTime.split(":");

        Calendar calendar = Calendar.getInstance();
        // The session date is read as year-month-day, and the month is reduced by one because
        // Calendar months count from zero, so a month part of 03 becomes index 2. Seconds and
        // milliseconds keep the current time's values, because this set call does not clear them.
        calendar.set(Integer.parseInt(dates[0]),
                Integer.parseInt(dates[1]) - 1,
                Integer.parseInt(dates[2]),
                Integer.parseInt(times[0]),
                Integer.parseInt(times[1]));
        // Example: a start time of 14:30 with time 10 moves the trigger to 14:20 on the session's
        // date.
        calendar.add(Calendar.MINUTE, -time);

        Date now = new Date();

        // A reminder time that has already passed schedules nothing and stores nothing, so the
        // bookmark stays without an alarm.
        if (now.before(calendar.getTime())) {

            PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, 0);
            long alarmTime = calendar.getTimeInMillis();
            am.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);

            Map<String, Integer> sessionAlaram = BudUtil.getStringObjectPref(mContext, "SessionAlaram");
            sessionAlaram.put(sessionInfo.session.id, requestCode);
            BudUtil.setStringObjectPref(mContext, "SessionAlaram", sessionAlaram);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // Clears the notification extras from this activity's intent, so later reads of the
            // intent no longer see them.
            getIntent().removeExtra("noti");
            getIntent().removeExtra("id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Marks the app as in the background for AppService. onResume sets the flag back to false.
        AppService.background = true;
    }

    class AndroidBack {
        /**
         * Runs the same agenda back rules as the hardware back key, except the popup and login
         * cases and the exit dialog. At the root with no history and on a non-agenda page it does
         * nothing. The work is posted to the UI thread because bridge methods are called off the
         * main thread, and WebView must be used on the main thread.
         */
        @JavascriptInterface
        public void back() {

            runOnUiThread(() -> {
                if (webView.canGoBack()) {

                    // On the all-agenda page, a back press that follows a redirect (isCategory)
                    // goes to the agenda list instead of back in history.
                    if (webView.getUrl().equals("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agenda/all"))) {

                        if (isCategory) {
                            webView.loadUrl("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agendaList"));
                        } else {
                            webView.goBack();

                        }

                    } else if (webView.getUrl().equals("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agendaList"))) {

                        if (isCategory) {
                            webView.loadUrl("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID")));

                            // clearHistory is delayed by 500 ms so that it runs after the event
                            // home load has started and the home page becomes the first history
                            // entry. Without it, back could return to the agenda.
                            new Handler().postDelayed(() -> webView.clearHistory(), 500);

                            isCategory = false;
                        } else {
                            webView.goBack();
                        }

                    } else {
                        webView.goBack();
                    }

                } else {

                    // With no history left, the agenda pages climb one level by loading the parent
                    // page: a detail or category page loads the all-agenda page, and the
                    // all-agenda page loads the agenda list. clearHistory makes that parent page
                    // the new root.
                    if (webView.getUrl().equals("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agenda/all"))) {

                        webView.loadUrl("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agendaList"));
                        runOnUiThread(() -> webView.clearHistory());
                        isCategory = true;
                    } else if (webView.getUrl().startsWith("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agenda/category/"))
                            || webView.getUrl().startsWith("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agenda/"))) {
                        webView.loadUrl("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agenda/all"));
                        runOnUiThread(() -> webView.clearHistory());

                        isCategory = true;
                    }

                }
            });
        }
    }

    class AndroidHome {
        @JavascriptInterface
        public void home() {

            runOnUiThread(() -> {
                // Jumps back by the current index, which lands on the first history entry.
                // Example: at index 3, goBackOrForward(-3) returns to entry 0. clearHistory then
                // discards the rest, so back from home cannot reach the pages that were left.
                WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
                if (mWebBackForwardList.getCurrentIndex() > 0 || webView.canGoBack()) {
                    webView.goBackOrForward(-mWebBackForwardList.getCurrentIndex());
                    webView.clearHistory();
                }
            });
        }
    }

    class AndroidGetUserInfo {
        @JavascriptInterface
        public void userInfo() {
            // Answers the page's request by calling back into the page's getUserInfo function on
            // the UI thread.
            runOnUiThread(() -> pullUserInfo());
        }
    }

    private void pullUserInfo() {

        String userInfo = BudUtil.getShareValue(mContext, "UserInfo");

        Log.e("pullUserInfo", userInfo);

        // quoted as a JS string literal so quotes in the data can't break the script
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // JSONObject.quote wraps the stored text in double quotes and escapes it. Example:
            // abc"d becomes "abc\"d", so getUserInfo receives one string argument.
            webView.evaluateJavascript(String.format("javascript:getUserInfo(%s)", JSONObject.quote(userInfo)), null);
        } else {
            webView.loadUrl(String.format("javascript:getUserInfo(%s)", JSONObject.quote(userInfo)));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Back key priority: first close an open popover, then hide the login popup, then apply
        // the agenda rules while history exists, and at the root either climb the agenda levels or
        // confirm exit. Every back press is consumed here: returning true stops the default
        // handling from finishing the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            if (isPopUp) {
                isPopUp = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("javascript:closePopover()", null);
                } else {
                    webView.loadUrl("javascript:closePopover()");
                }

            } else if (isLogin) {
                isLogin = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("javascript:hideLogin()", null);
                } else {
                    webView.loadUrl("javascript:hideLogin()");
                }

            } else if (webView.canGoBack()) {

                if (webView.getUrl().equals("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agenda/all"))) {

                    if (isCategory) {
                        webView.loadUrl("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agendaList"));
                    } else {
                        // On the all-agenda page without a prior redirect, the page hides its
                        // agenda view itself through hideAgenda() instead of the WebView going
                        // back.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript("javascript:hideAgenda()", null);
                        } else {
                            webView.loadUrl("javascript:hideAgenda()");
                        }

                    }

                } else if (webView.getUrl().equals("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agendaList"))) {

                    if (isCategory) {
                        webView.loadUrl("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID")));

                        new Handler().postDelayed(() -> webView.clearHistory(), 500);

                        isCategory = false;
                    } else {
                        webView.goBack();
                    }

                } else {
                    webView.goBack();
                }

            } else {

                if (webView.getUrl().equals("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agenda/all"))) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript("javascript:hideAgenda()", null);
                    } else {
                        webView.loadUrl("javascript:hideAgenda()");
                    }

                } else if (webView.getUrl().startsWith("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agenda/category/"))
                        || webView.getUrl().startsWith("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agenda/"))) {
                    // With no history left, an agenda detail or category page is replaced by the
                    // all-agenda page. isCategory is set so the next back press moves on to the
                    // agenda list and then to the event home.
                    webView.loadUrl("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agenda/all"));

                    isCategory = true;
                } else if (webView.getUrl().equals("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID") + "/agendaList"))) {

                    webView.loadUrl("http://app.events.example/#/event/".concat(BudUtil.getShareValue(mContext, "USER_ID")));

                    new Handler().postDelayed(() -> webView.clearHistory(), 500);

                } else {
                    // Only on a root page that is not part of the agenda does back offer to quit.
                    // Confirming closes the screen and lets the next home screen register for push
                    // again.
                    new AlertDialog.Builder(mContext)
                            .setMessage((getString(R.string.msg_finish)))
                            .setPositiveButton("확인", (di, i) -> {
                                di.dismiss();
                                finish();

                                isFirstGcm = true;
                            })
                            .setNegativeButton("취소", (dialog, which) -> dialog.dismiss())
                            .show();
                }
            }

            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells FcmListenerService that the home screen is no longer open; onCreate set this flag
        // to true.
        FcmListenerService.isHomeOpen = false;

        AppService.background = true;
    }

    /**
     * Called when the version check finds an outdated install. Confirming opens the given download
     * address with an ACTION_VIEW intent. The static isCheck flag stops a second dialog until the
     * activity is created again.
     */
    @Override
    public void callVerCheck(String url) {
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);

        mBuilder.setTitle("알림");
        mBuilder.setMessage("최신 릴리즈된 버전이 아닙니다.\n " +
                "다운로드 하시겠습니까 ?");
        mBuilder.setNegativeButton("취소", (dialog, which) -> dialog.dismiss());

        mBuilder.setPositiveButton("확인", (di, i) -> {
            Intent mIntent = new Intent(Intent.ACTION_VIEW);
            mIntent.setData(Uri.parse(url));
            startActivity(mIntent);

            mBuilder.show();
        });

        if (!isCheck) {
            mBuilder.show();
            isCheck = true;
        }
    }

    @Override
    public void getGCM(String gcm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(String.format("saveToken('%s');", gcm), null);
        } else {
            webView.loadUrl(String.format("javascript:saveToken('%s')", gcm));
        }

        BudUtil.setShareValue(mContext, "USER_GCM", gcm);

        BudUtil.getInstance().GcmCall(mContext, gcm, Act_Home.this, BudUtil.getShareValue(mContext, "USER_ID"), Act_Home.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();
                }
                break;
            // Places the call to the number kept in tel by the link handler, once permission is
            // granted. A SecurityException here still leads to a toast about the permission.
            case PERMISSION_REQUEST_CALL_PHONE:
                Log.d("Act_Phone", "grantResults[0]:" + grantResults[0]);
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(tel)));
                    } catch (SecurityException e) {
                        Toast.makeText(mContext, R.string.permission_call, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Both the coarse-location request in checkBT and the fine-location request in
            // onResume use this code. A grant starts the beacon service AppService, and a refusal
            // only shows a toast.
            case PERMISSION_REQUEST_COARSE_LOCATION:
                isfirst = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(getApplicationContext(), AppService.class);

                    startService(intent);

                } else {
                    Toast.makeText(mContext, R.string.permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onResume() {
        super.onResume();

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted under this id, if one is showing. The id must match the
        // one used when the notification was posted.
        notificationManager.cancel(32324);

        AppService.background = false;
        // Brings AppService out of background mode and clears its _showVisit flag each time this
        // screen returns to the foreground.
        AppService._showVisit = false;

        // With GPS off, every resume opens the location settings screen. Only when GPS is on is
        // fine location requested, and only once per instance because isfirst turns false after
        // the first result.
        if (BudUtil.useBeacon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {

            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(locationIntent);
            } else {

                try {
                    if (isfirst) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                            }
                        }
                    }
                } catch (Exception ignored) {

                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page currently shown so that onCreate can reopen it after the activity is
        // recreated.
        outState.putString("url", webView.getUrl());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Example: a token abc gives the cookie device_token=abc; on the event address. flush writes
     * the cookie to storage on Lollipop and later. The token is then registered with the server
     * for the current USER_ID, with this activity receiving the callbacks.
     */
    private void isDoneToken(String token) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie("http://app.events.example/#/event/", String.format("%s=%s;", "device_token", token));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }

        BudUtil.getInstance().GcmCall(mContext, token, this, BudUtil.getShareValue(mContext, "USER_ID"), Act_Home.this);
    }

    /**
     * The StopShowingToday preference holds a time written in the default Date text format. The ad
     * opens again only after one day has passed since that time. Example: a value from 09:00 keeps
     * the ad hidden until 09:00 on the next day. If nothing is stored, the ad is shown directly.
     */
    public void showAdDialog() {

        final String stopShowingDate = BudUtil.getShareValue(getApplicationContext(),
                "StopShowingToday");

        DateFormat sdFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

        Calendar c = Calendar.getInstance();

        if (stopShowingDate != null && stopShowingDate.length() > 0) {

            try {
                // A value that cannot be parsed leaves the calendar at the current time, so the
                // check below compares now against the moment this calendar was created.
                c.setTime(sdFormat.parse(stopShowingDate));

                c.add(Calendar.DATE, 1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        Date now = new Date();

        if (stopShowingDate == null || stopShowingDate.length() <= 0 ||
                now.after(c.getTime())) {

            Intent popupIntent = new Intent(getApplicationContext(), DialogAdActivity.class);

            // The ad activity is started by sending a one-shot PendingIntent with request code 0.
            // Any failure to send is shown to the user as a toast containing the exception text.
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
                    0, popupIntent, PendingIntent.FLAG_ONE_SHOT);

            try {
                pi.send();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
            }

        }
    }

}
