package applock.master;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.wazirdevs.fingerprintlock.R;

import java.util.regex.Pattern;

/**
 * Edits the intruder preferences the lock screens read: isSelfie, tryCount, mailIntru,
 * mailIdIntru and isMute.
 */
public class IntruderSettingActivity extends android.support.v7.app.AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    EditText mailField;

    // the same address check as SetEmailActivity
    private boolean isValidEmail(String email) {
        String Email_Pattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return Pattern.compile(Email_Pattern).matcher(email).matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intruder_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();

        initSwitch(R.id.swIntruSelfie, "isSelfie");
        initSwitch(R.id.swIntruMail, "mailIntru");
        // The lock screens mute the system stream while capturing only when isMute is false.
        initSwitch(R.id.swIntruMute, "isMute");

        Spinner triesSpinner = (Spinner) findViewById(R.id.spIntruTries);
        final String[] counts = getResources().getStringArray(R.array.intruder_try_counts);
        triesSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, counts));
        triesSpinner.setSelection(java.util.Arrays.asList(counts).indexOf("" + prefs.getInt("tryCount", 3)));
        triesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefsEditor.putInt("tryCount", Integer.parseInt(counts[position]));
                prefsEditor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The lock screens mail to mailIdIntru, or to regEmail while mailIdIntru is empty.
        mailField = (EditText) findViewById(R.id.etIntruMail);
        mailField.setText(prefs.getString("mailIdIntru", prefs.getString("regEmail", "")));
        findViewById(R.id.btnIntruMailSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mailField.getText().toString().trim();
                if (email.length() >= 1 && isValidEmail(email)) {
                    prefsEditor.putString("mailIdIntru", email);
                    prefsEditor.commit();
                    Toast.makeText(getApplicationContext(), "Mail address saved", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Please enter valid mail address", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initSwitch(int id, String key) {
        SwitchCompat sw = (SwitchCompat) findViewById(id);
        sw.setTag(key);
        sw.setChecked(prefs.getBoolean(key, true));
        sw.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        prefsEditor.putBoolean((String) buttonView.getTag(), isChecked);
        prefsEditor.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
