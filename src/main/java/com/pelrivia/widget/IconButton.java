/*
 * A tab-style button that stacks a selection background, two alternating icons and a caption, all
 * built from styled XML attributes. Only the two-argument constructor creates these children;
 * setPressedState then swaps which of them are visible, so it needs that constructor to have run.
 * Child ids come from a per-instance counter, which is what lets the caption be placed below the
 * icon.
 */
package com.pelrivia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivia.AWApplication;
import com.pelrivia.R;

public class IconButton extends RelativeLayout{
	
	
	/**
	 * Next child id to hand out. Children get 1, 2 and 3 in creation order, and the caption gets
	 * 4.
	 */
	private int id = 1;
	private ImageView selectedBackgroundView;
	private ImageView pressedIconView;
	private ImageView unpressedIconView;

	public IconButton(Context context) {
		super(context);
	}

	public IconButton(Context context, AttributeSet attrs) {
		super(context,attrs);
		

		// Added first, so it is drawn beneath the icons added later and acts as their backdrop.
		selectedBackgroundView = produceImageView(getResources().getDrawable(R.drawable.selected_btn_bg));
        selectedBackgroundView.setVisibility(View.INVISIBLE);
        addView(selectedBackgroundView);
        
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.IconButton, 0, 0);

        
        // The finally block recycles the TypedArray even if reading an attribute or building a
        // view throws.
        try {
        	Drawable pressedDrawable = a.getDrawable(R.styleable.IconButton_pressedIcon); 
            Drawable unpressedDrawable = a.getDrawable(R.styleable.IconButton_unpressedIcon);
            pressedIconView = produceImageView(pressedDrawable);
            unpressedIconView = produceImageView(unpressedDrawable);
            pressedIconView.setVisibility(View.INVISIBLE);
            
            LayoutParams tabIconLayoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	tabIconLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        	tabIconLayoutParams.topMargin = a.getDimensionPixelSize(
        			R.styleable.IconButton_iconMargin,1);
        	// Both icons share one set of layout params, so they sit in the same centred spot, and
        	// setPressedState keeps just one of them visible.
        	addView(pressedIconView,tabIconLayoutParams);
        	addView(unpressedIconView,tabIconLayoutParams);
        	
        	
        	
        	
    		String buttonIncription = a.getString(R.styleable.IconButton_inscription);
    		TextView inscriptionTextView = new TextView(getContext());
    		inscriptionTextView.setId(id++);
    		inscriptionTextView.setText(buttonIncription);
    		inscriptionTextView.setTypeface(AWApplication.getInstance().awFontBold);
    	
    		// The dimension is read in pixels, so the size is applied as pixels; a missing
    		// attribute gives 1px.
    		inscriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,a.getDimensionPixelSize(
        			R.styleable.IconButton_inscriptionTextSize,1));
    		// The caption wraps its text, whatever the button's own layout width and height.
    		LayoutParams tabInscriptionLayoutParams = new LayoutParams(
    				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		
    		// This rule needs the icon's id to be set, which produceImageView did (id 3 here).
    		tabInscriptionLayoutParams.addRule(RelativeLayout.BELOW, unpressedIconView.getId());
    		tabInscriptionLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		tabInscriptionLayoutParams.topMargin = a.getDimensionPixelSize(R.styleable.IconButton_iconMargin,1);
    		tabInscriptionLayoutParams.leftMargin = tabInscriptionLayoutParams.rightMargin = 3;
    		addView(inscriptionTextView,tabInscriptionLayoutParams);

        
        
        } finally {
             a.recycle();
        }
        
	}

	public IconButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	/**
	 * Showing the background and pressed icon hides the unpressed icon, and the reverse.
	 */
	public void setPressedState(boolean isPressed) {
		selectedBackgroundView.setVisibility(isPressed ? View.VISIBLE : View.INVISIBLE);
		pressedIconView.setVisibility(isPressed ? View.VISIBLE : View.INVISIBLE);
		unpressedIconView.setVisibility(!isPressed ? View.VISIBLE : View.INVISIBLE);

	}

	private ImageView produceImageView(Drawable drawable) {
		ImageView result = new ImageView(getContext());
		result.setImageDrawable(drawable);
		result.setVisibility(View.VISIBLE);
		// Ids are only unique within this button.
		result.setId(id++);
		return result;
	}



}
