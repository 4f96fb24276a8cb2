/*
 * Checks the engine's ClearEditText inside a running SANActivity. It covers a length limit in
 * which a wide character counts two, a clear icon shown only while the box is focused and not
 * empty, taps that clear the text, and BACK handing focus to the GL view. It also checks how the
 * game's numbers for input mode, flag, alignment and return type map to Android input types,
 * gravity and IME options.
 */
package com.velverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.velverel.irzclash.SANActivity;

import org.cocos2dx.lib.ClearEditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClearEditTextTest {
    private final SANActivity activity = Robolectric.buildActivity(SANActivity.class).setup().get();
    /** The engine's edit box as the game's layout gives it: a clear icon on the right. */
    private final ClearEditText edit = new ClearEditText(activity,
            Robolectric.buildAttributeSet().addAttribute(android.R.attr.drawableRight, "@mipmap/notify_icon").build());

    private void type(String text) {
        // Text goes in through the input connection, the way a keyboard sends it.
        edit.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    private void tap(int x) {
        // Only an ACTION_UP is sent, at height 5; an x near the right edge lands on the icon.
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void editBoxInTheEngineActivityLimitsClearsAndGivesFocusBack() {
        activity.addContentView(edit, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(edit.getCompoundDrawables()[2]);
        assertTrue(edit.requestFocus());
        edit.setMaxLength(4);
        // With a limit of 4, a, b and the wide character (two) fill it, so the x is dropped.
        type("ab\u4e2dx");
        assertEquals("ab\u4e2d", edit.getText().toString());
        assertNotNull(edit.getCompoundDrawables()[2]);
        // A tap two pixels from the right edge falls on the icon, so it clears the text and the
        // icon goes away.
        tap(edit.getWidth() - 2);
        assertEquals("", edit.getText().toString());
        assertNull(edit.getCompoundDrawables()[2]);

        // BACK is consumed: the GL view takes focus and the activity keeps running.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.getGLSurfaceView().isFocused());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void widthLimitIconAndTapFollowTheirRules() {
        activity.addContentView(edit, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        // Without focus, typed text shows no icon.
        type("no focus, no limit");
        assertNull(edit.getCompoundDrawables()[2]);
        edit.requestFocus();
        edit.setText("");
        edit.setMaxLength(4);
        // abc plus the wide character would come to five, so the character is dropped whole and d
        // then fills the fourth place.
        type("abc\u4e2d");
        type("d");
        assertEquals("abcd", edit.getText().toString());
        assertNotNull(edit.getCompoundDrawables()[2]);
        // A tap at x 10 is far from the icon and changes nothing.
        tap(10);
        assertEquals("abcd", edit.getText().toString());
        edit.setSelection(2);
        type("x"); // typed in the middle of a full text
        assertEquals("abcd", edit.getText().toString());
    }

    @Test
    public void inputModesFlagsAndReturnTypes() {
        int[] modes = {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, InputType.TYPE_CLASS_PHONE,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                InputType.TYPE_CLASS_TEXT};
        for (int mode = 0; mode < modes.length; mode++) {
            // Modes 0 to 6 index the modes array, and 9, being out of range, falls back to plain
            // text like mode 6.
            edit.setInputMode(mode);
            assertEquals(modes[mode], edit.getInputType());
        }
        edit.setInputMode(9);
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType());
        int[] flags = {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                InputType.TYPE_TEXT_FLAG_CAP_WORDS, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, InputType.TYPE_CLASS_TEXT};
        for (int flag = 0; flag < flags.length; flag++) {
            // Each flag is combined with the current mode 6 (plain text); flag 0 carries the text
            // class and the password variation itself.
            edit.setInputFlag(flag);
            assertEquals(flags[flag] | modes[6], edit.getInputType());
        }
        // A flag set before a mode is kept, so cap words combines with the URI text mode.
        edit.setInputFlag(2);
        edit.setInputMode(4);
        assertEquals(flags[2] | modes[4], edit.getInputType());
        edit.setInputMode(2);
        edit.setInputFlag(0);
        // Flag 0 set after mode 2 keeps the number class, even though flag 0's value carries the
        // text class.
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType() & InputType.TYPE_MASK_CLASS);
        edit.setInputMode(0); // left and top
        edit.setTextHorizontalAlignment(2);
        edit.setTextVerticalAlignment(2);
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, edit.getGravity());

        int[] actions = {EditorInfo.IME_ACTION_NONE, EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_SEND,
                EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_NONE};
        for (int type = 0; type < actions.length; type++) {
            edit.setReturnType(type);
            // Every return type keeps the no-extract-UI flag, and type 6 maps to no action, like
            // type 0.
            assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | actions[type], edit.getImeOptions());
        }
        // stringFilter drops / : * ? < > | " and the newline and tab, but keeps spaces and dots.
        assertEquals("a b.txt", ClearEditText.stringFilter("a/ b:*?<>|\".\n\ttxt"));
    }
}
