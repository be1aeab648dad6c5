/*
 * Recolours a given button as focus enters or leaves whichever view this listener is set on, using
 * the button_focused and button_normal colour resources.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows which button has the focus, for remote and keyboard navigation.
 */
public final class ButtonFocusListener implements View.OnFocusChangeListener {
    private final Button button;
    private final Context context;

    public ButtonFocusListener(@Nullable Button button, @NotNull Context context) {
        this.button = button;
        this.context = context;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // A null button makes focus changes do nothing; the focused view and the recoloured button
        // need not be the same.
        if (button != null) {
            button.setBackgroundColor(ContextCompat.getColor(context, hasFocus ? com.sketch.playerprime.R.color.button_focused : com.sketch.playerprime.R.color.button_normal));
        }
    }
}
