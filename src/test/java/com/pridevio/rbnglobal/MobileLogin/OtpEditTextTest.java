/*
 * Robolectric tests for OtpEditText, using a recording Canvas subclass that captures drawLine and
 * drawText calls instead of rendering. They check three things. A click should move the cursor to
 * the end before the click listener runs. Setting a custom selection action mode callback should
 * throw. onDraw should draw in the loginbtn_bg colour with each character centred between its
 * box's line ends.
 */
package com.pridevio.rbnglobal.MobileLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.pridevio.rbnglobal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// real text widths, so that characters of different widths can be told apart
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtpEditTextTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void clickMovesTheCursorToTheEndThenReachesTheListener() {
        OtpEditText otp = new OtpEditText(context, null);
        otp.setText("123");
        otp.setSelection(0);
        List<Integer> cursorAtClick = new ArrayList<>();
        otp.setOnClickListener(v -> cursorAtClick.add(otp.getSelectionStart()));
        otp.performClick();
        // The listener records the cursor at click time; 3 is the length of "123", so the move
        // happened before the listener ran.
        assertEquals(List.of(3), cursorAtClick);
    }

    @Test
    public void customSelectionActionModeIsRefused() {
        OtpEditText otp = new OtpEditText(context, null);
        assertThrows(RuntimeException.class, () -> otp.setCustomSelectionActionModeCallback(null));
    }

    @Test
    public void drawsALineABoxAndCentresEachCharacterInItsBox() {
        OtpEditText otp = new OtpEditText(context, null);
        // Zero padding leaves the 596-pixel width as the only input to the box positions.
        otp.setPadding(0, 0, 0, 0);
        otp.setText("1W");
        otp.layout(0, 0, 596, 100);
        List<float[]> lines = new ArrayList<>();
        List<Float> textX = new ArrayList<>();
        otp.onDraw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                assertEquals(context.getColor(R.color.loginbtn_bg), paint.getColor());
                lines.add(new float[]{startX, stopX});
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                textX.add(x);
            }
        });
        assertEquals(5, lines.size());
        float[] widths = new float[2];
        otp.getPaint().getTextWidths("1W", 0, 2, widths);
        for (int i = 0; i < 2; i++) {
            float[] box = lines.get(i);
            // The first two lines are taken as the boxes of "1" and "W". Each character's x plus
            // half its measured width must lie within 0.5 of its box's midpoint. A fixed offset
            // for both would fail, since the two widths differ.
            assertEquals((box[0] + box[1]) / 2, textX.get(i) + widths[i] / 2, 0.5f);
        }
    }
}
