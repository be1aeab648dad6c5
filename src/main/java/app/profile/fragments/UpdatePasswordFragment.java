/*
 * Presents a three-field form for replacing the stored parental password: the positive button is
 * relabelled update, and the negative button is hidden. A click goes through submitPasswordUpdate
 * to validateAndUpdatePassword. That method reads all three fields and checks them in a fixed
 * order. It then either saves through PasswordStore or passes the first failed rule to
 * showFieldError for the field concerned. Views are cached by id in viewCache until onDestroyView
 * clears it.
 */
package app.profile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zenvizo.xtreamproiptv.utils.AnimationFactory;
import com.zenvizo.xtreamproiptv.utils.ButtonFocusListener;
import com.zenvizo.xtreamproiptv.utils.MessageUtils;

import app.iptv.core.settings.PasswordStore;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fragment that lets the user replace the stored parental password.
 */
public final class UpdatePasswordFragment extends Fragment {

    /**
     * Static holder whose only job is creating new fragments.
     */
    public static final Companion companion = new Companion(null);
    /**
     * Maps view ids to views from the current hierarchy; it is emptied when the view is destroyed.
     */
    private HashMap viewCache;

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns a new fragment on every call and stores no reference to it.
         */
        @NotNull
        public final UpdatePasswordFragment newInstance() {
            return new UpdatePasswordFragment();
        }
    }

    /**
     * Shows a validation message and jumps focus to the invalid password field.
     */
    private final void showFieldError(EditText editText, String message) {
        // Without a context the shake animation cannot be built, so no error is shown at all; a
        // null field skips each step.
        Context context = getContext();
        if (context != null) {
            if (editText != null) {
                editText.setError(message);
            }
            if (editText != null) {
                editText.startAnimation(AnimationFactory.INSTANCE.createAnimation(context));
            }
            if (editText != null) {
                // requestFocusFromTouch follows requestFocus so that focus also moves while the
                // device is in touch mode.
                editText.requestFocus();
            }
            if (editText != null) {
                editText.requestFocusFromTouch();
            }
        }
    }

    /**
     * Checks the old password, requires a matching confirmation, and saves the replacement value.
     */
    private final void validateAndUpdatePassword() {
        String message;
        EditText editText;
        EditText editText2 = (EditText) findCachedView(com.sketch.playerprime.R.id.etOldPassword);
        String oldPassword = String.valueOf(editText2 != null ? editText2.getText() : null);
        EditText editText3 = (EditText) findCachedView(com.sketch.playerprime.R.id.etNewPassword);
        String newPassword = String.valueOf(editText3 != null ? editText3.getText() : null);
        EditText editText4 = (EditText) findCachedView(com.sketch.playerprime.R.id.etConfirmPassword);
        String confirmPassword = String.valueOf(editText4 != null ? editText4.getText() : null);
        // Checks run in this order: if old or new is empty, the old field is flagged as required,
        // even when only the new one is missing. Next an empty confirmation is flagged, then a
        // new/confirm mismatch on the confirm field, and last the stored-password check.
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
            editText = (EditText) findCachedView(com.sketch.playerprime.R.id.etOldPassword);
            message = getString(com.sketch.playerprime.R.string.required);
        } else if (TextUtils.isEmpty(confirmPassword)) {
            editText = (EditText) findCachedView(com.sketch.playerprime.R.id.etConfirmPassword);
            message = getString(com.sketch.playerprime.R.string.required);
        } else {
            // Only matching new and confirm values reach the store; e.g. new "abc" with confirm
            // "abd" shows the mismatch message on the confirm field.
            if (Intrinsics.areEqual(newPassword, confirmPassword)) {
                PasswordStore passwordStore = new PasswordStore(getContext());
                String password = passwordStore.getPassword("");
                // The update is attempted only when the typed old password equals the stored one;
                // otherwise invalid_password is shown on the old field.
                if (Intrinsics.areEqual(oldPassword, password)) {
                    // A result above zero counts as success and shows a toast; zero or less shows
                    // a generic error. Neither path clears the fields.
                    if (passwordStore.updatePassword(newPassword) > 0) {
                        MessageUtils.INSTANCE.showToast(getString(com.sketch.playerprime.R.string.password_update_success_message));
                        return;
                    } else {
                        MessageUtils.INSTANCE.showError("Something went wrong, Please try again");
                        return;
                    }
                }
                showFieldError((EditText) findCachedView(com.sketch.playerprime.R.id.etOldPassword), getString(com.sketch.playerprime.R.string.invalid_password));
                return;
            }
            editText = (EditText) findCachedView(com.sketch.playerprime.R.id.etConfirmPassword);
            message = getString(com.sketch.playerprime.R.string.mismatch);
        }
        showFieldError(editText, message);
    }

    /**
     * Searches the root view only when the id has no cached view, and returns null before a view
     * exists. Ids that are not found are stored as null and searched again on the next request.
     */
    public View findCachedView(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(i);
        if (view == null) {
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            view = view2.findViewById(i);
            viewCache.put(i, view);
        }
        return view;
    }

    /**
     * Submits the update-password form and applies the field validation rules.
     */
    public static final /* synthetic */ void submitPasswordUpdate(UpdatePasswordFragment fragment) {
        // Static bridge that lets the anonymous click listener reach the private validation
        // method.
        fragment.validateAndUpdatePassword();
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The form's positive button is relabelled with the update string.
        Button button = (Button) findCachedView(com.sketch.playerprime.R.id.btn_positive);
        if (button != null) {
            button.setText(getString(com.sketch.playerprime.R.string.update));
        }
        Context context = getContext();
        if (context != null) {
            // The focus listener is attached only when a context is available.
            Button button2 = (Button) findCachedView(com.sketch.playerprime.R.id.btn_positive);
            button2.setOnFocusChangeListener(new ButtonFocusListener(button2, context));
        }
        Button button4 = (Button) findCachedView(com.sketch.playerprime.R.id.btn_positive);
        if (button4 != null) {
            // Each click runs the full validation from scratch against the current field contents.
            button4.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view2) {
                    UpdatePasswordFragment.submitPasswordUpdate(UpdatePasswordFragment.this);
                }
            });
        }
        // The negative button is hidden, so the form offers only the update action.
        Button button5 = (Button) findCachedView(com.sketch.playerprime.R.id.btn_negative);
        if (button5 != null) {
            button5.setVisibility(View.GONE);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // Inflated without being attached; the fragment's container attaches the returned view.
        return layoutInflater.inflate(com.sketch.playerprime.R.layout.fragment_update_parental_password_fragment, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }
}
