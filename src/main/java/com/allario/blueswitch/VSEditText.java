/*
 * Hides the soft keyboard when the back key arrives, before the input method sees it, then lets
 * the back key go on to its normal handling.
 */
package com.allario.blueswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class VSEditText extends AppCompatEditText {
    /**
     * Kept from the constructor so that onKeyPreIme can look up the input method service.
     */
    Context context;

    public VSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the back key is handled here; every other key passes through untouched.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //user has hit the back button
            //hide the keyboard
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            }
        }
        //just return false, we'll leave normal functionality intact
        return false;
    }

}
