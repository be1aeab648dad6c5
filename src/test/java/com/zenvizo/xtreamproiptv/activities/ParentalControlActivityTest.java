/*
 * Exercises the form in ParentalControlActivity that changes the parental-control password held by
 * PasswordStore, starting each test from a stored "1234". submit fills the old, new and confirm
 * fields, clears earlier errors and presses the positive button; assertFieldError then checks that
 * the failing field shows the expected message, runs an animation and takes the focus. The tests
 * walk each validation rule in order and check that only a correct old password replaces the
 * stored one.
 */
package com.zenvizo.xtreamproiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sketch.playerprime.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.iptv.core.settings.PasswordStore;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlActivityTest {
    private ParentalControlActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ParentalControlActivity.class).setup().get();
        // The activity is already built when the password is written, so the form checks against
        // whatever PasswordStore holds when the button is pressed.
        new PasswordStore(activity).updatePassword("1234");
    }

    private EditText submit(String oldPassword, String newPassword, String confirm) {
        EditText old = activity.findViewById(R.id.etOldPassword);
        old.setText(oldPassword);
        ((EditText) activity.findViewById(R.id.etNewPassword)).setText(newPassword);
        ((EditText) activity.findViewById(R.id.etConfirmPassword)).setText(confirm);
        // Errors from the previous submit are cleared first so an assertion cannot pass on a stale
        // message; the new-password field is not cleared because no rule here marks it.
        old.setError(null);
        ((EditText) activity.findViewById(R.id.etConfirmPassword)).setError(null);
        activity.findViewById(R.id.btn_positive).performClick();
        return old;
    }

    private void assertFieldError(int fieldId, int messageId) {
        EditText field = activity.findViewById(fieldId);
        // String.valueOf turns a missing error into "null", so the assertion fails with a readable
        // message instead of throwing.
        assertEquals(activity.getString(messageId), String.valueOf(field.getError()));
        assertNotNull("the failed field shakes", field.getAnimation());
        assertTrue("the failed field takes the focus", field.hasFocus());
    }

    @Test
    public void formRulesMarkTheFieldTheCodeNames() {
        assertEquals(View.GONE, activity.findViewById(R.id.btn_negative).getVisibility());
        assertEquals(activity.getString(R.string.update), ((Button) activity.findViewById(R.id.btn_positive)).getText().toString());
        assertEquals(activity.getString(R.string.parental_control), activity.getTitle().toString());

        // An empty new password is reported on the old-password field, not on the new-password
        // field.
        submit("1234", "", "");
        assertFieldError(R.id.etOldPassword, R.string.required);
        submit("1234", "5678", "");
        assertFieldError(R.id.etConfirmPassword, R.string.required);
        submit("1234", "5678", "5679");
        assertFieldError(R.id.etConfirmPassword, R.string.mismatch);
        // A wrong old password is checked last, only after the new and confirm values pass; the
        // stored value stays "1234" and no toast is shown.
        submit("9999", "5678", "5678");
        assertFieldError(R.id.etOldPassword, R.string.invalid_password);
        assertEquals("1234", new PasswordStore(activity).getPassword(""));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rightOldPasswordStoresTheNewOne() {
        submit("1234", "5678", "5678");
        assertEquals("5678", new PasswordStore(activity).getPassword(""));
        assertEquals(activity.getString(R.string.password_update_success_message), ShadowToast.getTextOfLatestToast());

        // After the change the previous password "1234" is rejected, and the new "5678" is what
        // authorizes the next update.
        submit("1234", "0000", "0000");
        assertEquals(activity.getString(R.string.invalid_password), String.valueOf(((EditText) activity.findViewById(R.id.etOldPassword)).getError()));
        submit("5678", "0000", "0000");
        assertEquals("0000", new PasswordStore(activity).getPassword(""));
    }
}
