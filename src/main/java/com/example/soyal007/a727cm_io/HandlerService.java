package com.example.soyal007.a727cm_io;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Unbound service (onBind returns null) that runs a timer task every 5 s while it exists.
 */
public class HandlerService extends Service {
    public Timer timer = null;
    TimerTask timerTask;
    private String test;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // A delay of 0 means the first run happens at once, then every 5000 ms on the timer's own
        // thread, not the main thread.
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
        // A daemon timer thread does not keep the process alive on its own.
        timer = new Timer(true);
    }

    @Override
    public void onDestroy() {
        Log.i("TAG", "Services onDestory");
        super.onDestroy();
        // cancel() stops all future runs. Without it the task would keep firing after the service
        // is destroyed.
        if (timer != null) {
            timer.cancel();
        }
    }

    private void getData() {

    }
}
