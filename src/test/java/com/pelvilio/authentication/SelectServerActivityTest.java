/*
 * Checks SelectServerActivity's server choice. The server is set through Urls before the activity
 * is built. An address matching the listed server checks the default button. Any other address
 * checks the custom button and fills in its text. The two buttons exclude each other, and Save
 * writes the entered address to the config file, updates Urls.SERVER and finishes the activity.
 */
package com.pelvilio.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.pelvilio.authentication.activities.SelectServerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class SelectServerActivityTest {

    private SelectServerActivity open(String server) {
        // Set before building, because the activity is expected to read the current server during
        // setup.
        Urls.setServerAddress(server);
        return Robolectric.buildActivity(SelectServerActivity.class).setup().get();
    }

    @Test
    public void listedServerIsChecked() {
        SelectServerActivity activity = open("https://portal.example");
        assertTrue(((RadioButton) activity.findViewById(R.id.default_server)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.custom_server)).isChecked());
    }

    @Test
    public void otherServerPrefillsCustomEntryAndSaveWritesIt() throws Exception {
        // Emptied first, so the server property read back can only come from Save.
        ConfigFile.write("");
        SelectServerActivity activity = open("http://127.0.0.1:8080");
        RadioButton custom = activity.findViewById(R.id.custom_server);
        EditText text = activity.findViewById(R.id.custom_server_text);
        assertTrue(custom.isChecked());
        assertEquals("http://127.0.0.1:8080", text.getText().toString());

        // choosing the listed server and then custom again keeps only custom checked
        activity.findViewById(R.id.default_server).performClick();
        assertFalse(custom.isChecked());
        // Clicking custom again must uncheck the listed server, since the two buttons act as one
        // choice.
        custom.performClick();
        assertFalse(((RadioButton) activity.findViewById(R.id.default_server)).isChecked());

        text.setText("http://127.0.0.1:9090");
        ((ViewGroup) text.getParent()).getChildAt(3).performClick(); // Save

        // Parsing with Properties shows the file is saved as key=value lines.
        Properties saved = new Properties();
        saved.load(new StringReader(ConfigFile.read()));
        assertEquals("http://127.0.0.1:9090", saved.getProperty("server"));
        assertEquals("http://127.0.0.1:9090", Urls.SERVER);
        assertTrue(activity.isFinishing());
    }
}
