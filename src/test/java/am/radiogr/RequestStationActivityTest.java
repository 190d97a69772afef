/*
 * Fills in RequestStationActivity's form and submits it through the toolbar's submit action. An
 * incomplete form is refused with a message and nothing is started. A complete one goes out as a
 * chooser wrapping a SENDTO mailto intent, with the station name as subject and the fields as JSON
 * in the body. A second test checks that marking the stream as unknown clears and disables the
 * stream field.
 */
package am.radiogr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestStationActivityTest {
    private RequestStationActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.installDatabase(RuntimeEnvironment.getApplication());
        // Each test starts a freshly set-up activity over the seeded database.
        activity = Robolectric.buildActivity(RequestStationActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void incompleteFormIsRefusedAndCompleteOneIsMailed() throws Exception {
        // Only the name is filled in, so submitting must be refused.
        type(R.id.edit_text_station_name, "Harbour FM");
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        TestSupport.idle();
        assertTrue(TestSupport.showsText(activity.findViewById(android.R.id.content), activity.getString(R.string.form_incomplete)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(R.id.edit_text_station_website, "http://harbour.example");
        type(R.id.edit_text_station_stream, "http://harbour.example/live");
        type(R.id.edit_text_station_city, "Cork");
        type(R.id.edit_text_station_state, "Munster");
        shadowOf(activity).clickMenuItem(R.id.action_submit);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the real mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Harbour FM", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Parses from the first '{' onward, so any text before the JSON is ignored.
        JSONObject form = (JSONObject) new JSONParser().parse(text.substring(text.indexOf('{')));
        assertEquals("Cork", form.get("city"));
        assertEquals("http://harbour.example/live", form.get("stream"));
        // Country and genre are present even though the test never typed them.
        assertTrue(form.containsKey("country"));
        assertTrue(form.containsKey("genre"));
    }

    @Test
    public void unknownStreamClearsAndDisablesTheStreamField() {
        EditText stream = activity.findViewById(R.id.edit_text_station_stream);
        stream.setText("http://typed.example");
        ((CheckBox) activity.findViewById(R.id.check_box_stream_unknown)).setChecked(true);
        // Checking the box empties text already typed and disables the field.
        assertEquals("", stream.getText().toString());
        assertFalse(stream.isEnabled());
    }
}
