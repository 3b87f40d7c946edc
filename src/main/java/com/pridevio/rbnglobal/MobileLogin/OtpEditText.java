package com.pridevio.rbnglobal.MobileLogin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.pridevio.rbnglobal.R;

public class OtpEditText extends AppCompatEditText {

    private float strokeWidth = 2;
    private int initialBoxCount = 5;
    private float boxSpacing = 24;
    private float boxCount = 5;
    private float textOffsetY = 8; //correct the text offset such that it is positioned in the center

    private Paint linePaint;
    private OnClickListener clickListener;

    public OtpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        //Apply display metrics
        float multi = context.getResources().getDisplayMetrics().density;

        strokeWidth = multi * strokeWidth;
        linePaint = new Paint(getPaint());
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(getResources().getColor(R.color.loginbtn_bg));

        this.setBackgroundResource(0);


        boxSpacing = boxSpacing * multi;
        textOffsetY = textOffsetY * multi;

        boxCount = initialBoxCount;

        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(getText().length());
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });

    }


    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int width = getWidth();

        float boxWidth = boxSpacing < 0 ? (width - getPaddingRight() - getPaddingLeft()) / (boxCount * 2 - 1) : //autofit
                (width - getPaddingRight() - getPaddingLeft() - (boxSpacing * (boxCount - 1))) / boxCount;//specific spacing given

        int left = getPaddingLeft(); //initial left
        int bottom = height - getPaddingBottom();
        //attach the last available text
        final CharSequence availableText = getText();
        final int availLen = availableText.length();
        float[] widths = new float[availLen];
        getPaint().getTextWidths(getText(), 0, availLen, widths);

        for (int i = 0; i < boxCount; i++) {
            canvas.drawLine(left, bottom, left + boxWidth, bottom, linePaint);

            //if character is informed, draw centered inside the box
            if (getText().length() > i) {
                canvas.drawText(availableText, i, i + 1, left + (boxWidth / 2) - widths[i] / 2, bottom - textOffsetY, getPaint());
            }

            left = (int) (left + (boxSpacing < 0 ? boxWidth * 2 : boxSpacing + boxWidth)); //offset start position
        }

    }

    /*
    * Keeps the custom listener; the internal click handler moves the cursor
    * to the end of the text and then forwards the click to it.
    * */
    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
    }


    @Override
    public void setCustomSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
        throw new RuntimeException("setCustomSelectionActionModeCallback() not supported.");
    }
}
