/*
 * Exercises format.Transform in two ways. First through the TransformMarsh PROCESS_TEXT entry,
 * where the chosen row's form is returned in the result intent. Then through the Messenger path,
 * where the form replaces a range inside an EditText. pick starts the activity, taps one row of
 * its list and requires the activity to finish.
 */
package com.belledor.textxposed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Messenger;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.belledor.textxposed.format.Transform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** format.Transform through its PROCESS_TEXT entry and through the Messenger path. */
@RunWith(RobolectricTestRunner.class)
public class TransformTest {

    Context context = RuntimeEnvironment.getApplication();

    /**
     * The list is taken as the first child of the content view; row doubles as position and id in
     * the click.
     */
    private Transform pick(Intent intent, int row) {
        Transform transform = Robolectric.buildActivity(Transform.class, intent).setup().get();
        ListView list = (ListView) ((ViewGroup) transform.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(transform.isFinishing());
        return transform;
    }

    @Test
    public void processTextGivesThreeForms() {
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
        boolean listed = false;
        // At least one activity offered for PROCESS_TEXT must target Transform.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            listed |= Transform.class.getName().equals(info.activityInfo.targetActivity);
        }
        assertTrue(listed);
        intent.setClassName(context, context.getPackageName() + ".TransformMarsh");
        // Rows 0, 1 and 2 turn "heLLo wide World" into upper case, lower case and title case, in
        // that order.
        String[] forms = {"HELLO WIDE WORLD", "hello wide world", "Hello Wide World"};
        for (int row = 0; row < 3; row++) {
            Transform transform = pick(new Intent(intent).putExtra(Intent.EXTRA_PROCESS_TEXT, "heLLo wide World"), row);
            assertEquals(forms[row], shadowOf(transform).getResultIntent().getStringExtra(Intent.EXTRA_PROCESS_TEXT));
        }
        // With no text extra, a result is still set, but it carries no text.
        assertNull(shadowOf(pick(new Intent(intent), 0)).getResultIntent().getStringExtra(Intent.EXTRA_PROCESS_TEXT));

        // Read-only text gets a toast, and the activity finishes without setting any result.
        Transform readOnly = Robolectric.buildActivity(Transform.class, new Intent(intent)
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "fixed").putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)).setup().get();
        assertEquals("Text is not editable", ShadowToast.getTextOfLatestToast());
        assertTrue(readOnly.isFinishing());
        assertNull(shadowOf(readOnly).getResultIntent());
    }

    @Test
    public void messengerReplacesTheRange() {
        EditText field = new EditText(context);
        field.setText("say hello there");
        // TransformHandler receives the result for the field; the range 4 to 9 is exactly "hello"
        // in "say hello there".
        Messenger messenger = new Messenger(new Transform.TransformHandler(field));
        pick(new Intent().putExtra("word", "hello").putExtra("messenger", messenger)
                .putExtra("start", 4).putExtra("end", 9), 0);
        // The message is handled on the main looper, so the field changes only after idling.
        ShadowLooper.idleMainLooper();
        assertEquals("say HELLO there", field.getText().toString());
        // The caret ends at 9, the end of the replaced range, because "HELLO" has the same length
        // as "hello".
        assertEquals(9, field.getSelectionStart());
    }
}
