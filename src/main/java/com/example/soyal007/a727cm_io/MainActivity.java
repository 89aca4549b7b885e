/*
 * Main screen that shows the digital inputs and outputs of a networked IO module and lets the user
 * drive four outputs. A background thread runs pollLoop: while RUN_THREAD is set, each cycle opens
 * a new TCP connection to the saved IP and Port and writes either the command in send or the
 * status request get. It collects the reply as hex text in response and posts showResponse to the
 * UI thread. showResponse parses the fields into DIO_state and swaps button images. Tapping an
 * output button opens a dialog whose slider fills send and raises SEND_THREAD, so the next cycle
 * carries the command.
 */
package com.example.soyal007.a727cm_io;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MainActivity extends AppCompatActivity {
    /**
     * Built while the activity is constructed on the main thread, so it posts to the main looper;
     * the poll thread uses it to run showResponse where views may be touched.
     */
    private Handler mUI_Handler = new Handler();
    private Socket clientSocket = null;
    private BufferedWriter bw;
    private BufferedOutputStream cw;
    private BufferedReader br;
    /**
     * Written by the poll thread, one two-digit hex byte plus a space at a time. showResponse
     * reads it on the UI thread.
     */
    private String response;

    /**
     * Set in onResume and cleared in onPause and onDestroy. volatile so the poll thread sees the
     * change on its next pass.
     */
    private volatile boolean RUN_THREAD = true;
    /**
     * Raised on the UI thread once send holds a full command, and cleared by the poll thread right
     * after writing it, so each raise sends the command once.
     */
    private volatile boolean SEND_THREAD = false;

    private Thread getThread;

    /**
     * Reset to 0 each time a dialog opens, so the slider sends a timed command unless another
     * radio button is checked.
     */
    private int sel;
    private SharedPreferences sharedPreferences;
    private Button btnDI0;
    private Button btnDI1;
    private Button btnDI2;
    private Button btnDI3;
    private Button btnDI4;
    private Button btnDI5;
    private Button btnDI6;
    private Button btnDI7;
    private Button btnDO0;
    private Button btnDO1;
    private Button btnDO2;
    private Button btnDO3;

    /**
     * Index 0 is the off image and index 1 the on image; setimage uses index 1 only when a field
     * equals exactly 1.
     */
    private static final int DI_IMAGE[] =
            {
                    R.mipmap.icon_di_off, R.mipmap.icon_di_on
            };
    private static final int DO_IMAGE[] =
            {
                    R.mipmap.icon_do_off, R.mipmap.icon_do_on2
            };

    /**
     * Slot j holds the j-th space-separated field of the latest reply. Slot 0 is never written
     * because parsing starts at field 1.
     */
    private int[] DIO_state;

    // Status request; in the reply, fields 1-4 are DI1-DI4, 5-8 are DO1-DO4, 9 onward DI5 and up
    byte[] get =  {0x30, 0x00,};

    // Output command: index 2 = DO number, index 3 = mode, index 4/5 = time high/low, 6-7 unused
    byte[] send = {0x30, 0x01,
            0x00, 0x01,
            0x00, 0x00,
            0x00 , 0x00
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        findviewbyid();
        devicesettext();
        btnDO0.setOnClickListener(listener);
        btnDO1.setOnClickListener(listener);
        btnDO2.setOnClickListener(listener);
        btnDO3.setOnClickListener(listener);
        // Must exist before the poll thread starts, because showResponse writes into it.
        DIO_state = new int[20];

        // The poll thread is started once here and lives until onDestroy interrupts it. Pausing
        // only stops its network work.
        getThread = new Thread(pollLoop);
        getThread.start();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            int orientation = getResources().getConfiguration().orientation;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // Request code 0 makes onActivityResult reload the button labels when the settings
            // screen returns.
            startActivityForResult(new Intent(this, PrefActivity.class),0);
            return true;
        }
        else if (id == R.id.action_link) {
            String str;
                // Opens the module's web page in a browser, using the same IP preference and
                // default as the poll thread.
                str="http://"+sharedPreferences.getString("IP", "192.168.1.127");
            final Uri uri = Uri.parse(str);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap builds a fresh dialog from the dout_activity layout, which also holds a
            // SlideView. Completing the slide, not pressing btnsend, is what queues a command.
            final Dialog dialog = new Dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dout_activity);

            final EditText edtsec;
            edtsec = dialog.findViewById(R.id.edtsec);
            RadioGroup rgp = dialog.findViewById(R.id.rgp);
            Button btnsend = dialog.findViewById(R.id.btnsend);
            TextView txtID = dialog.findViewById(R.id.txtID);
            final SlideView slideview = dialog.findViewById(R.id.slideview);

            sel = 0;
            // Prefills the last accepted seconds value, or 1 when none was saved.
            edtsec.setText(""+sharedPreferences.getInt("SEC", 1));
            slideview.addSlideListener(new SlideView.OnSlideListener(){
                @Override
                public void onSlideSuccess() {
                    // Empty, or too long for an int, reads as 0, which the range check refuses.
                    int sec = 0;
                    try {
                        sec = Integer.valueOf(edtsec.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // sel 0 is timed, 1 is on, 2 is off. Timed and on both use mode 0x01; on
                    // differs only in leaving the time bytes at zero.
                    switch (sel){
                        // Each case starts with sendinit so time bytes left from an earlier timed
                        // command do not carry into this one.
                        case 0:
                            sendinit();
                            send[3]=0x01;  //Time mode
                            // Fills send[4] and send[5] from sec. For example, 5 s becomes 500 =
                            // 0x01F4.
                            sectobyte(sec);
                            Log.e("text","成功0");
                            Log.e("text","bytesec="+send[4]+"-"+send[5]);
                            break;
                        case 1:
                            sendinit();
                            send[3]=0x01;    //On mode
                            Log.e("text","成功1");
                            break;
                        case 2:
                            sendinit();
                            send[3]=0x00;    //Off mode
                            Log.e("text","成功2");
                            break;
                    }
                    // Only 1-609 seconds queue the command, are saved and close the dialog. Otherwise
                    // a toast appears and the slider resets so the user can retry.
                    if (sec>0 && sec<610){
                        // The bytes in send are already written above even when the value is
                        // refused; only this flag decides whether the poll thread transmits them.
                        SEND_THREAD=true;
                        sharedPreferences.edit().putInt("SEC",sec).commit();
                        dialog.dismiss();
                    }else {
                        Toast.makeText(getBaseContext(), "秒數錯誤", Toast.LENGTH_SHORT).show();
                        slideview.reset();
                    }

                }
            });
            btnsend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only closes the dialog; nothing is queued.
                    dialog.dismiss();
                }
            });
            rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Position among the group's children, so it matches the 0/1/2 meaning only in
                    // the layout's button order.
                    sel = group.indexOfChild(dialog.findViewById(checkedId));
                }
            });
            dialog.show();
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // Runs on every tap, before the user can slide. send[2] therefore targets the output
            // whose button opened this dialog, and txtID shows that output's saved label.
            switch (v.getId()) {
                case R.id.btnDO0:
                    send[2] = 0x00;  //byte(整數) 255以內設定
                    txtID.setText(sharedPreferences.getString("DO_0", "DO_0"));

                    break;
                case R.id.btnDO1:
                    send[2] = 0x01;

                    txtID.setText(sharedPreferences.getString("DO_1", "DO_1"));
                    break;
                case R.id.btnDO2:
                    send[2] = 0x02;

                    txtID.setText(sharedPreferences.getString("DO_2", "DO_2"));
                    break;
                case R.id.btnDO3:
                    send[2] = 0x03;

                    txtID.setText(sharedPreferences.getString("DO_3", "DO_3"));
                    break;
            }

        }
    };
    /**
     * Scales seconds by 100 and splits the result into high byte send[4] and low byte send[5]. For
     * example, 1 s gives 100, so send[4]=0 and send[5]=0x64. 600 s gives 60000 = 0xEA60, so
     * send[4]=0xEA and send[5]=0x60. Values outside all three ranges leave both bytes as they
     * were.
     */
    private void sectobyte(int sec){
        int setsec=sec*100;

        if(setsec >= 0 && setsec <= 0x00ff ){// fits in the low byte
            // Masking with 0x00 always yields 0, so the high byte is zero in this range.
            send[4] = (byte)(setsec & 0x00);
            send[5] = (byte)(setsec & 0xff);//低

        }else if(setsec >= 0x0100 && setsec <= 0xea60 ){
            BigInteger bi = new BigInteger( Integer.toHexString(setsec), 16 ); //秒(sec的16進位轉換)
            byte[] temp = bi.toByteArray();
            // The last two bytes are taken because toByteArray adds a leading 0x00 sign byte when
            // the top bit is set. For example, 0xEA60 gives {0x00, 0xEA, 0x60}.
            send[4] = temp[temp.length - 2];  //高
            send[5] = temp[temp.length - 1];  //低
        }else if(setsec >= 60100 && setsec <= 60900 ){// 601-609 s are sent as 10-90 in the low byte
            send[4] = (byte)(setsec & 0x00);
            // For example, 605 s gives 60500; 60500 % 1000 = 500, and 500 / 10 = 50.
            send[5] = (byte) ((setsec%1000)/10);//低
        }
    }
    /**
     * Clears indices 4-7 and keeps the header, the output number in send[2] and the mode in
     * send[3].
     */
    private void sendinit(){
        for(int i=4;i<=7;i++){
            send[i] = 0x00;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the settings screen, so labels are reloaded. For request 1, the result code
        // selects a mode as the dialog's sel does, but no time bytes are filled, and the command
        // is queued at once.
        switch (requestCode){
            case 0:
                devicesettext();
                break;
            case 1:
                switch (resultCode){
                    case 0:
                        sendinit();
                        send[3]=0x01;
                        Log.e("text","成功1");
                        SEND_THREAD=true;
                        break;
                    case 1:
                        sendinit();
                        send[3]=0x01;
                        Log.e("text","成功2");
                        SEND_THREAD=true;
                        break;
                    case 2:
                        sendinit();
                        send[3]=0x00;
                        Log.e("text","成功3");
                        SEND_THREAD=true;
                        break;
                }
                break;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        Log.e("text", "onPause ");
        // Stops new connections from being started. A cycle already running still finishes, and
        // the thread keeps idling in 100 ms steps.
        RUN_THREAD = false;


    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("text","onResume");
        RUN_THREAD = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("text", "onDestroy");
        RUN_THREAD = false;
        SEND_THREAD = false;
        // If the thread is inside connect or a socket call when interrupted, the interrupt flag
        // stays set, so its next Thread.sleep throws at once and run returns.
        getThread.interrupt();
        getThread = null;
    }



    private Runnable pollLoop =new Runnable() {

        public void run() {
            // Each pass is one short exchange: connect, write one frame, read the reply, close.
            // The pass then waits 100 ms.
            while(true) {
                if(RUN_THREAD) {
                    try {
                        InetAddress serverAddr = InetAddress.getByName(sharedPreferences.getString("IP", "192.168.1.127"));
                        // A Port value that is not a number throws here. The general catch below
                        // logs it, and the next pass tries again.
                        int TCP_PORT = Integer.valueOf(sharedPreferences.getString("Port", "1601"));

                        clientSocket = new Socket();
                        // A 500 ms connect timeout keeps an unreachable module from stalling the
                        // loop long; the failed pass is retried after the 100 ms wait.
                        clientSocket.connect(new InetSocketAddress(serverAddr,TCP_PORT),500);
                        bw = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));
                        cw = new BufferedOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
                        InputStream in = clientSocket.getInputStream();
                        br = new BufferedReader(new InputStreamReader(in));

                        // The flag is checked once per pass. If connect failed earlier, it is
                        // still raised and the command goes out on a later pass. When it is sent,
                        // that pass's reply answers the command, not a status request.
                        if (SEND_THREAD) {

                            cw.write(send);
                            SEND_THREAD = false;
                        } else {
                            cw.write(get);
                        }

                        cw.flush();
                        mUI_Handler.post(showResponse);
                        // Runs once per connection, because the body closes the socket. The first
                        // 200 ms sleep gives the module time to answer.
                        while (!clientSocket.isClosed()) {
                            Thread.sleep(200); //睡眠時間

                            // Bytes are read from in, not br, so each one stays a raw value; br
                            // only reports whether input is waiting. For example, byte 0x01
                            // appends "01 ".
                            while (br.ready()) {
                                response = response + String.format("%1$02X", in.read()) + " ";
                                mUI_Handler.post(showResponse);
                            }
                            Thread.sleep(50);
                            mUI_Handler.post(showResponse);
                            response = "";
                            clientSocket.close();
                            Thread.sleep(200);
                        }
                    } catch (InterruptedException e) {
                        // onDestroy interrupts the thread: it ends here.
                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("text","Socket連線="+e.toString());
                    } finally {
                        // Closed on every path, also when connect, write or read throws.
                        try {
                            if (clientSocket != null) clientSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    // Idle wait between passes, also while paused. An interrupt here ends the
                    // thread.
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    return;
                }
            }
        }
    };



    /**
     * Labels come from preference keys DI_0 to DI_7 and DO_0 to DO_3, each falling back to its own
     * key name.
     */
    private void devicesettext(){
        btnDI0.setText(sharedPreferences.getString("DI_0", "DI_0"));
        btnDI1.setText(sharedPreferences.getString("DI_1", "DI_1"));
        btnDI2.setText(sharedPreferences.getString("DI_2", "DI_2"));
        btnDI3.setText(sharedPreferences.getString("DI_3", "DI_3"));
        btnDI4.setText(sharedPreferences.getString("DI_4", "DI_4"));
        btnDI5.setText(sharedPreferences.getString("DI_5", "DI_5"));
        btnDI6.setText(sharedPreferences.getString("DI_6", "DI_6"));
        btnDI7.setText(sharedPreferences.getString("DI_7", "DI_7"));

        btnDO0.setText(sharedPreferences.getString("DO_0", "DO_0"));
        btnDO1.setText(sharedPreferences.getString("DO_1", "DO_1"));
        btnDO2.setText(sharedPreferences.getString("DO_2", "DO_2"));
        btnDO3.setText(sharedPreferences.getString("DO_3", "DO_3"));
    }
    private void findviewbyid(){
        //find
        btnDI0 = findViewById(R.id.btnDI0);
        btnDI1 = findViewById(R.id.btnDI1);
        btnDI2 = findViewById(R.id.btnDI2);
        btnDI3 = findViewById(R.id.btnDI3);
        btnDI4 = findViewById(R.id.btnDI4);
        btnDI5 = findViewById(R.id.btnDI5);
        btnDI6 = findViewById(R.id.btnDI6);
        btnDI7 = findViewById(R.id.btnDI7);

        btnDO0 = findViewById(R.id.btnDO0);
        btnDO1 = findViewById(R.id.btnDO1);
        btnDO2 = findViewById(R.id.btnDO2);
        btnDO3 = findViewById(R.id.btnDO3);
    }
    /**
     * Skips field 0 and parses each later field as a decimal int, so "01" becomes 1 and "00"
     * becomes 0. For example, "30 01 00 " splits into ["30","01","00"], which gives DIO_state[1]=1
     * and DIO_state[2]=0.
     */
    private Runnable showResponse=new Runnable() {
        @Override
        public void run() {

            if(response != "" && response != null) {
               String[] response1 = response.split(" ");
                for (int j = 1; j < response1.length; j++) {
                    DIO_state[j] = Integer.valueOf(response1[j]);
                }
                setimage();
            }
        }
    };

    /**
     * Only a field equal to 1 shows the on image; 0 or any other value shows off.
     */
    private void setimage() {
        //set image
        if (DIO_state[1] == 1) {
            btnDI0.setBackgroundResource(DI_IMAGE[1]);
        } else {
            btnDI0.setBackgroundResource(DI_IMAGE[0]);
        }
        if (DIO_state[2] == 1) {
            btnDI1.setBackgroundResource(DI_IMAGE[1]);
        } else {
            btnDI1.setBackgroundResource(DI_IMAGE[0]);
        }
        if (DIO_state[3] == 1) {
            btnDI2.setBackgroundResource(DI_IMAGE[1]);
        } else {
            btnDI2.setBackgroundResource(DI_IMAGE[0]);
        }
        if (DIO_state[4] == 1) {
            btnDI3.setBackgroundResource(DI_IMAGE[1]);
        } else {
            btnDI3.setBackgroundResource(DI_IMAGE[0]);
        }
        // DI4 to DI7 are read from fields 9-12, because fields 5-8 carry the output states and sit
        // between the two input groups.
        if (DIO_state[9] == 1) {
            btnDI4.setBackgroundResource(DI_IMAGE[1]);
        } else {
            btnDI4.setBackgroundResource(DI_IMAGE[0]);
        }
        if (DIO_state[10] == 1) {
            btnDI5.setBackgroundResource(DI_IMAGE[1]);
        } else {
            btnDI5.setBackgroundResource(DI_IMAGE[0]);
        }
        if (DIO_state[11] == 1) {
            btnDI6.setBackgroundResource(DI_IMAGE[1]);
        } else {
            btnDI6.setBackgroundResource(DI_IMAGE[0]);
        }
        if (DIO_state[12] == 1) {
            btnDI7.setBackgroundResource(DI_IMAGE[1]);
        } else {
            btnDI7.setBackgroundResource(DI_IMAGE[0]);
        }

        if (DIO_state[5] == 1) {
            btnDO0.setBackgroundResource(DO_IMAGE[1]);
        } else {
            btnDO0.setBackgroundResource(DO_IMAGE[0]);
        }
        if (DIO_state[6] == 1) {
            btnDO1.setBackgroundResource(DO_IMAGE[1]);
        } else {
            btnDO1.setBackgroundResource(DO_IMAGE[0]);
        }
        if (DIO_state[7] == 1) {
            btnDO2.setBackgroundResource(DO_IMAGE[1]);
        } else {
            btnDO2.setBackgroundResource(DO_IMAGE[0]);
        }
        if (DIO_state[8] == 1) {
            btnDO3.setBackgroundResource(DO_IMAGE[1]);
        } else {
            btnDO3.setBackgroundResource(DO_IMAGE[0]);
        }
    }

}
