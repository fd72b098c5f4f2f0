/*
 * Lets the user pick the server from preset radio buttons or type a custom address, then saves the
 * choice to preferences and to Urls. The custom option sits outside the radio group, so the click
 * handler keeps it and the group mutually exclusive by hand.
 */
package com.pelvilio.authentication.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelvilio.authentication.R;
import com.pelvilio.authentication.Urls;
import com.pelvilio.authentication.util.On4TodayPreferences;

public class SelectServerActivity extends Activity {

    private RadioGroup mRadioGroup;
    private RadioButton mCustomServerRadio;
    private EditText mCustomServerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_server);

        mRadioGroup = findViewById(R.id.radio_group);
        mCustomServerRadio = findViewById(R.id.custom_server);
        mCustomServerText = findViewById(R.id.custom_server_text);

        loadUserChoiceToUI();
    }

    public void onRadioButtonClicked(View view) {
        if (view == mCustomServerRadio)
            mRadioGroup.clearCheck();
        else
            mCustomServerRadio.setChecked(false);
    }

    public void onSaveSelection(View view) {
        setChoice(getAddress());
        finish();
    }

    /**
     * A preset button's visible text is the address itself.
     */
    private String getAddress() {
        if (mCustomServerRadio.isChecked()) {
            return mCustomServerText.getText().toString();
        }

        RadioButton defaultServer = findViewById(mRadioGroup.getCheckedRadioButtonId());

        return defaultServer.getText().toString();
    }

    private void loadUserChoiceToUI() {
        // Uses the in-memory address, which reflects the last refresh or setChoice.
        String savedServerAddress = Urls.SERVER;

        for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
            if (mRadioGroup.getChildAt(i) instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) mRadioGroup.getChildAt(i);
                // Preset buttons are matched by label; children that are not RadioButtons are
                // skipped.
                if (radioButton.getText().equals(savedServerAddress)) {
                    mRadioGroup.check(radioButton.getId());
                    mCustomServerRadio.setChecked(false);
                    return;
                }
            }
        }

        // No preset matched, so the address is shown as a custom entry.
        mRadioGroup.clearCheck();
        mCustomServerRadio.setChecked(true);

        mCustomServerText.setText(savedServerAddress);
    }

    /**
     * Saves and exports the preference, then updates Urls directly so new URLs use the address
     * without a refresh.
     */
    public static void setChoice(String address) {
        On4TodayPreferences.getInstance().setProperty(On4TodayPreferences.SERVER, address);
        On4TodayPreferences.getInstance().export();

        Urls.setServerAddress(address);
    }
}
