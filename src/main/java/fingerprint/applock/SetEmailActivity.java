/*
 * Collects the email address used for intruder reports and marks setup as done. onCreate takes the
 * device's account names that look like email addresses, removes duplicates, lists them, and fills
 * the field with the one tapped. On a normal open, the first address is prefilled and saved right
 * away as "mailIdIntru". When "fromReset" is set, the saved "regEmail" is shown instead. Done
 * accepts only text that passes isValidEmail, saving it as "regEmail" and setting "isPasswordSet".
 * Skip sets only "isPasswordSet". Both then close the screen.
 */
package fingerprint.applock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import applock.master.AppLockUtils;
import applock.master.RateDialogHelper;

import com.wazirdevs.fingerprintlock.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetEmailActivity extends AppCompatActivity {
    boolean fromReset;
    EditText emailField;
    /**
     * onCreate and both button handlers share this editor, and each commit writes everything put
     * into it so far.
     */
    SharedPreferences.Editor prefsEditor;

    private boolean isValidEmail(String email) {
        Pattern pattern;
        Matcher matcher;
        String Email_Pattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(Email_Pattern);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Shows an explanation dialog whose single Ok button only dismisses it.
     */
    public void emailDisclosureDialog(View v) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialog.setTitle("Why Email?");
        dialog.setMessage("Email id is useful when someone tried to unlock your apps with wrong attempts and we will send you their Photo to your mail id with some information. You can edit Intruder Settings from Inside later too.");
        dialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RateDialogHelper.dismissRateDialog(this);

        // The keyboard stays hidden on open, so the account list below is not covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        fromReset = getIntent().getBooleanExtra("fromReset", false);

        setContentView(R.layout.activity_set_email);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        prefsEditor = prefs.edit();

        ((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView4)).setTypeface(AppLockUtils.typeface);
        emailField = (EditText) findViewById(R.id.editText1);
        emailField.setTypeface(AppLockUtils.typeface);
        // Accounts are filtered with the platform's address pattern, not with isValidEmail, so a
        // listed address is still checked by isValidEmail when Done is pressed.
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        final Account[] accounts = AccountManager.get(this.getApplicationContext()).getAccounts();

        final ArrayList<String> emails = new ArrayList<String>();

        for (Account account : accounts) {

            if (emailPattern.matcher(account.name).matches()) {

                emails.add(account.name);
            }
        }

        // drop duplicate addresses
        Set<String> arraySet = new HashSet<String>(emails);
        // Rebuilding from a HashSet loses the account order, so the address at index 0, which is
        // prefilled below, is not necessarily the first account.
        emails.clear();
        emails.addAll(arraySet);
        final ListView emailList = (ListView) findViewById(R.id.listView1);
        if (!emails.isEmpty()) {

            // On a normal open, the first address is committed as "mailIdIntru" at once, even if
            // the user later picks another address or skips.
            if (!fromReset) {
                emailField.setText(emails.get(0));

                prefsEditor.putString("mailIdIntru", emails.get(0));
                prefsEditor.commit();
            } else {

                // A length above 2 treats the empty default as nothing saved, so the field stays
                // blank.
                if (prefs.getString("regEmail", "").length() > 2) {

                    emailField.setText("" + prefs.getString("regEmail", ""));
                }
            }
            emailList.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.tv_email_raw_item, emails));

            emailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {

                    emailField.setText(emails.get(position));

                }
            });
        } else {

            if (prefs.getString("regEmail", "").length() > 2) {

                emailField.setText("" + prefs.getString("regEmail", ""));
            }

            // With no matching accounts, the list and its heading are hidden, and only the field
            // remains.
            emailList.setVisibility(View.GONE);
            findViewById(R.id.textView4).setVisibility(View.GONE);

        }

        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                String email = emailField.getText().toString().trim();
                // The text is trimmed before validation, so surrounding spaces do not cause a
                // rejection.
                if (email.length() >= 1 && isValidEmail(email)) {


                    prefsEditor.putString("regEmail", email);
                    prefsEditor.putBoolean("isPasswordSet", true);
                    prefsEditor.commit();
                    finish();
                } else {

                    Toast.makeText(getApplicationContext(), "Please enter valid mail address", Toast.LENGTH_SHORT).show();

                }
            }
        });
        findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // Skip leaves any stored "regEmail" unchanged and still marks setup as done.
                prefsEditor.putBoolean("isPasswordSet", true);
                prefsEditor.commit();
                finish();

            }
        });

    }


}
