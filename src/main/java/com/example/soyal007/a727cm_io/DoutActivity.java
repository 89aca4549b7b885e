/*
 * Screen for choosing an output mode and a seconds value. Checking a radio button stores its
 * position in sel and shows it in txt. Pressing send returns sel as the activity result, saves the
 * typed seconds under "SEC" in the default shared preferences and closes the screen.
 */
package com.example.soyal007.a727cm_io;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class DoutActivity extends AppCompatActivity {
    private EditText edtsec;
    private RadioGroup rgp;
    private RadioButton rb1;
    private RadioButton rb2;
    private RadioButton rb3;
    private Button btnsend;
    private SeekBar sb_quota;
    private TextView txt;
    /**
     * Position of the checked radio button among rgp's children. It stays 0 until the user checks
     * one, so pressing send without a choice returns 0.
     */
    int sel=0;
    private int quota;
    private SharedPreferences sharedPreferences;
    private int maxAmount = 1000;
    private int default_unit = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dout_activity);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.soyal_logo_2_01);
        rgp=findViewById(R.id.rgp);
        rb1=findViewById(R.id.rb1);
        rb2=findViewById(R.id.rb2);
        rb3=findViewById(R.id.rb3);
        btnsend =findViewById(R.id.btnsend);
        edtsec=findViewById(R.id.edtsec);
        txt=findViewById(R.id.txtID);
        rgp.setOnCheckedChangeListener(rgplistener);
        btnsend.setOnClickListener(btnlistener);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.getInt("SEC", 1);
    }
    private View.OnClickListener btnlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The result is set before parsing, so it already holds sel when the parse below fails
            // and the screen stays open for another try.
            DoutActivity.this.setResult(sel);
            Log.e("text","reult="+sel);
            try {
                sharedPreferences.edit().putInt("SEC", Integer.valueOf(edtsec.getText().toString())).commit();
            } catch (NumberFormatException e) {
                // Empty or not a number: nothing is saved and the screen stays open.
                Toast.makeText(getBaseContext(), "秒數錯誤", Toast.LENGTH_SHORT).show();
                return;
            }
            finish();

        }
    };

    private RadioGroup.OnCheckedChangeListener rgplistener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // indexOfChild gives the view's position in the group, not its id, so the result code
            // follows the layout order of the buttons.
            sel = group.indexOfChild(findViewById(checkedId));
            txt.setText(""+sel);
        }
    };

}
