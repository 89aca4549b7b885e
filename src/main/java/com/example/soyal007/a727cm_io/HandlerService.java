/*
 * Background service that polls the IO module every five seconds. onCreate creates a daemon Timer
 * through init, loads the default shared preferences, then schedules a task with no initial delay.
 * Each run calls getData, which leaves the hex text of the latest reply in test. onDestroy cancels
 * the timer, and that stops the polling.
 */
package com.example.soyal007.a727cm_io;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class HandlerService extends Service {
    public Timer timer = null;
    TimerTask timerTask;
    private String test;
    private SharedPreferences sharedPreferences;
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null offers no binding, so a bind request gets no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
        // Set before scheduling, because with delay 0 the first getData can run at once, and it
        // reads IP and Port from here.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        timer.schedule(timerTask = new TimerTask() {
            @Override
            public void run() {
                getData();
                Message message = new Message();
                message.obj = test;
            }
        }, 0, 5000);
    }

    public void init() {
        timer = new Timer(true);
    }

    @Override
    public void onDestroy() {
        Log.i("TAG", "Services onDestory");
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Reads the module's status as MainActivity's poll does: "30 00" to settings "IP":"Port", and
     * the reply after 200 ms as two-digit hex, a space after each byte.
     */
    private void getData() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName(sharedPreferences.getString("IP", "192.168.1.127")),
                    Integer.valueOf(sharedPreferences.getString("Port", "1601"))), 500);
            OutputStream out = socket.getOutputStream();
            out.write(new byte[]{0x30, 0x00});
            out.flush();
            Thread.sleep(200);
            InputStream in = socket.getInputStream();
            // test is cleared only after connect and write succeed, so a failed poll keeps the
            // previous reply. available() counts only bytes already received, so the 200 ms wait
            // bounds what is read. For example, bytes 0x01 0x00 give "01 00 ".
            test = "";
            while (in.available() > 0) {
                test = test + String.format("%1$02X", in.read()) + " ";
            }
        } catch (Exception e) {
            Log.e("text", "Socket連線=" + e.toString());
        }
    }
}
