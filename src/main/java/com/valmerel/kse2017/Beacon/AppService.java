/*
 * A sticky service that listens to Bluetooth LE advertisements from creation to destruction and
 * matches iBeacon major/minor pairs to the event's promotions. onCreate requests the promotion
 * list asynchronously and starts the scan. onScan parses each advertisement and passes the pair to
 * near, which skips promotions already offered. near then posts a notification when background is
 * set, or opens DialogActivity, guarded by _showVisit.
 */
package com.valmerel.kse2017.Beacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import com.valmerel.kse2017.Act_Splash;
import com.valmerel.kse2017.Beacon.UI.Act_PromotionDetails;
import com.valmerel.kse2017.DialogActivity;
import com.valmerel.kse2017.Imp_API;
import com.valmerel.kse2017.util.BudUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Scans for the iBeacons that the event's promotions name and offers each promotion once while it
 * runs: in a notification while the app is in the background, else in DialogActivity.
 */
public class AppService extends Service {

    // 앱이 백그라운드에 있는지, 방문 다이얼로그를 이미 띄웠는지
    public static boolean background = false;
    /**
     * Only set here, when a dialog launches; while it stays true near opens no more dialogs,
     * though background notifications still go out.
     */
    public static boolean _showVisit = false;

    /**
     * Replaced whole by the API answer; until then it is empty, so early scans match nothing.
     */
    private List<Promotion_DAO> promotions = new ArrayList<>();
    /**
     * Ids already offered in this service's lifetime; an id is added before its offer, so each
     * promotion is offered at most once.
     */
    private final Set<String> shown = new HashSet<>();
    private BluetoothAdapter adapter;
    /**
     * Kept in a field so that stopLeScan gets the same callback object that startLeScan
     * registered.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, scanRecord) -> onScan(scanRecord);

    @Override
    public void onCreate() {
        super.onCreate();
        Imp_API.create().getPromotions(BudUtil.getShareValue(this, "USER_ID"), new Callback<List<Promotion_DAO>>() {
            @Override
            public void success(List<Promotion_DAO> list, Response response) {
                promotions = list;
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        });

        // getDefaultAdapter returns null on a device without Bluetooth; then no scan runs.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.startLeScan(scanCallback);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then fetches and scans again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Finds the iBeacon frame (Apple's 0x4C00, type 0x02, length 0x15) among the record's AD structures. */
    private void onScan(byte[] record) {
        // Each AD structure is a length byte followed by that many bytes, and a zero length ends
        // the data. In a record that starts 2,1,6,26,... the loop visits p=0, then p=3.
        for (int p = 0; p + 1 < record.length && record[p] != 0; p += (record[p] & 0xff) + 1) {
            int length = record[p] & 0xff;
            // A length of at least 26 reaches the byte after the minor, and p + length <
            // record.length keeps every index read here inside the array.
            if (length >= 26 && p + length < record.length && (record[p + 1] & 0xff) == 0xff
                    && record[p + 2] == 0x4c && record[p + 3] == 0x00 && record[p + 4] == 0x02 && record[p + 5] == 0x15) {
                // Big-endian 16-bit values; & 0xff stops sign extension, so bytes 0x00 0x64 give
                // 100 and 0xFF 0xFF give 65535, not -1.
                near(((record[p + 22] & 0xff) << 8) | (record[p + 23] & 0xff),
                        ((record[p + 24] & 0xff) << 8) | (record[p + 25] & 0xff));
            }
        }
    }

    /**
     * Synchronized so that the check and update of shown and _showVisit happen as one step when
     * callbacks overlap.
     */
    private synchronized void near(int major, int minor) {
        for (Promotion_DAO promotion : promotions) {
            if (promotion.major != major || promotion.minor != minor || shown.contains(promotion.id)) {
                continue;
            }
            if (background) {
                shown.add(promotion.id);
                Intent intent = new Intent(this, Act_Splash.class).putExtra("noti", true).putExtra("id", promotion.id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The fixed id 32324 means a newer promotion notification replaces one still
                // showing.
                BudUtil.showNotification(this, 32324, promotion.title, intent);
            } else if (!_showVisit) {
                shown.add(promotion.id);
                _showVisit = true;
                // A reply with what == 2 opens this promotion's details; any other reply is
                // consumed without effect.
                Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
                    if (msg.what == 2) {
                        startActivity(new Intent(this, Act_PromotionDetails.class).putExtra("id", promotion.id)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    return true;
                }));
                // NEW_TASK is required to start an activity from a Service context.
                startActivity(new Intent(this, DialogActivity.class).putExtra("messenger", messenger)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
