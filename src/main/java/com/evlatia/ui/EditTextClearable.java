/*
 * EditText that empties its text when a touch lands on its right-hand compound drawable, such as a
 * clear icon. All other touches and all setup pass to EditText unchanged.
 */
package com.evlatia.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class EditTextClearable extends EditText
{
	private static final String TAG = "EditTextClearable";
	
    private boolean[] clickable = new boolean[4];


    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)
    {
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @TargetApi(21)
    public EditTextClearable(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    public EditTextClearable(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public EditTextClearable(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditTextClearable(Context context)
    {
        super(context);
    }

    /**
     * Checks only ACTION_DOWN events, and only when there is a right drawable (index 2 of
     * getCompoundDrawables). The hit zone is computed in screen coordinates so it can be compared
     * with getRawX. Example: a view at screen x 100 with width 500, right padding 20 and drawable
     * width 48 gives 100+500-20-48 = 532. A press at raw x 540 then clears the text.
     */
    @SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	if ((getCompoundDrawables()[2] != null) && (event.getAction() == MotionEvent.ACTION_DOWN))
        {        		
    		int[] editTextLocation = new int[2];
    		
    		getLocationOnScreen(editTextLocation);
    		
    		int editTextRawRightX = editTextLocation[0] + getWidth();    		
    		int xRawPosition = editTextRawRightX - getPaddingRight();          	
           
    		xRawPosition -= getCompoundDrawables()[2].getBounds().width();

    		if (event.getRawX() >= xRawPosition)
    		{          	   
    			getText().clear();
    			
    			// Returning true consumes the press, so EditText's own handling is skipped for it.
    			return true;
    		}
    	}

    	return super.onTouchEvent(event);
    }
}
