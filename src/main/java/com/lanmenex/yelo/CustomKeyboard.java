/*
 * Drives an on-screen KeyboardView that types into EmojiconEditText fields of the host activity
 * and replaces the system soft keyboard for them. The constructor loads the key layout, reads a
 * side setting from Database and registers for orientation readings. Each reading can move the
 * keyboard container to the left or right edge through assignkeyboard. registerEditText attaches a
 * touch listener that shows the keyboard and hides the emoji panel on the first touch. The sensor
 * stays registered until the host calls unregisterSensor. The host layout must contain the
 * keyboardlayout container, the emojicons panel and the KeyboardView whose id is passed in.
 */
package com.lanmenex.yelo;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanmenex.rockerhieu.emojicon.EmojiconEditText;
import com.lanmenex.yelo.utils.Database;

class CustomKeyboard implements SensorEventListener{

	private KeyboardView mKeyboardView;
	private Activity mHostActivity;
    private Database database;
    private int senseval;
    /**
     * Starts at -6, which is not below -6, so the constructor's call to assignkeyboard chooses no
     * side by tilt until the first reading arrives.
     */
    private float rollangle=-6;
    private SensorManager mSensorManager;
    private Sensor mOrientation;
    private LinearLayout keyboardlayout;

	public CustomKeyboard(Activity host, int viewid, int layoutid) {
		mHostActivity= host;
		database = Database.getInstance(mHostActivity);
        senseval=database.getKeyboardStrings(mHostActivity);
        keyboardlayout=(LinearLayout)mHostActivity.findViewById(R.id.keyboardlayout);
		mSensorManager = (SensorManager)mHostActivity.getSystemService(Context.SENSOR_SERVICE);
		mOrientation=mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// With the fastest delay, assignkeyboard runs on every reading and builds new layout
		// params each time it moves the container.
		mSensorManager.registerListener(this, mOrientation, SensorManager.SENSOR_DELAY_FASTEST);
		mKeyboardView = (KeyboardView)mHostActivity.findViewById(viewid);
		mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
		mKeyboardView.setPreviewEnabled(false);
		mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
		assignkeyboard(rollangle);
		
	}
	// Places the keyboard on the left or right side depending on the setting and the roll angle
	private void assignkeyboard(float val) {
		
		// Setting 1 follows the tilt: a roll below -6 puts the keyboard on the right and a roll
		// above 6 puts it on the left. Anything from -6 to 6 keeps the current placement; for
		// example, a roll of 3 changes nothing. Setting 2 always places it left, setting 3 always
		// right, and any other value never moves it.
		if (senseval == 1) {
			if(val<-6){
			   LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					   LinearLayout.LayoutParams.WRAP_CONTENT,
					   LinearLayout.LayoutParams.WRAP_CONTENT);
 			    params.gravity=Gravity.RIGHT;
				keyboardlayout.setLayoutParams(params);
			}
			else if(val>6){
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						   LinearLayout.LayoutParams.WRAP_CONTENT,
						   LinearLayout.LayoutParams.WRAP_CONTENT);
	 			    params.gravity=Gravity.LEFT;
					keyboardlayout.setLayoutParams(params);
			}
		}else if(senseval == 2){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				 params.gravity = Gravity.LEFT;
			keyboardlayout.setLayoutParams(params);
		}else if (senseval == 3) {
			        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					 LinearLayout.LayoutParams.WRAP_CONTENT,
					 LinearLayout.LayoutParams.WRAP_CONTENT);
				     params.gravity = Gravity.RIGHT;
			 keyboardlayout.setLayoutParams(params);
		}
			
	}

	private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

		public final static int CodeLeft = 55002;
		public final static int CodeRight = 55003;
		public final static int CodeDelete = Keyboard.KEYCODE_DELETE;

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			// NOTE We can say '<Key android:codes="49,50" ... >' in the xml file; 
			//		All codes(user can enter) defined here are in thee order of 49,50... 
			//		So, index=0 for 49, index=1 for 50; 
			View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
			// Only a focused view whose class is exactly EmojiconEditText receives keys;
			// subclasses and other views are ignored.
			if( focusCurrent==null || focusCurrent.getClass()!=EmojiconEditText.class ) return;
			EditText edittext = (EmojiconEditText)focusCurrent;
			Editable editable = edittext.getText();
			int start = edittext.getSelectionStart();
			
			if( primaryCode==CodeDelete ) {
				// Removes the one character before the cursor; at position 0 there is nothing to
				// delete.
				if( editable!=null && start>0 ) editable.delete(start - 1, start);
			} else if (primaryCode==CodeLeft ) {
				// Moving left from position 0 wraps to the end of the text, and moving right from
				// the end wraps to 0.
				if( start>0 ) edittext.setSelection(start - 1);
				else edittext.setSelection(edittext.length());
			} else if (primaryCode==CodeRight ) { 
				if (start<edittext.length()) edittext.setSelection(start + 1);
				else edittext.setSelection(0);
			} else {
				// Any other key code is inserted as one character at the selection start.
				editable.insert(start, Character.toString((char) primaryCode));
			}
		}

		@Override public void onPress(int arg0) {}
		@Override public void onRelease(int primaryCode) {}
		@Override public void onText(CharSequence text) {}
		@Override public void swipeDown() {}
		@Override public void swipeLeft() {}
		@Override public void swipeRight() {}
		@Override public void swipeUp() {}
	
	};

	/** Stops the orientation readings; the host calls this when it is destroyed. */
	public void unregisterSensor() {
		mSensorManager.unregisterListener(this);
	}

	public boolean isCustomKeyboardVisible() {
		return mKeyboardView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hides the system soft keyboard for v's window. It does not show keyboardlayout, so the
	 * caller must make that visible first, as the touch listener does.
	 */
	public void showCustomKeyboard( View v ) {
		mKeyboardView.setVisibility(View.VISIBLE);
		mKeyboardView.setEnabled(true);
		if( v!=null ) ((InputMethodManager)mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void hideCustomKeyboard() {
		mKeyboardView.setVisibility(View.GONE);
		mKeyboardView.setEnabled(false);
		// Hiding also collapses the container, so the next touch goes through the listener's show
		// branch again.
		keyboardlayout.setVisibility(View.GONE);
	}

	
	public void registerEditText(int resid) {
		// Find the EditText 'resid'
		EditText edittext= (EmojiconEditText)mHostActivity.findViewById(resid);
		edittext.setOnTouchListener(new View.OnTouchListener(){
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed=false;
				// Only the down event is passed on, by returning false; every other action returns
				// true and is swallowed, so the field gets no move or up events from this touch.
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					LinearLayout emoticons=(LinearLayout)mHostActivity.findViewById(R.id.emojicons);
					if (!isCustomKeyboardVisible()){ 
						keyboardlayout.setVisibility(View.VISIBLE);
						showCustomKeyboard(v);
					}
					if(emoticons.getVisibility()==View.VISIBLE) emoticons.setVisibility(View.GONE);
					EditText edittext = (EmojiconEditText) v;
					// The field would take focus on the up, which this listener keeps from it.
					edittext.requestFocus();
					int inType = edittext.getInputType();
					// While the touch is handled with the input type set to TYPE_NULL, the field
					// places its cursor without bringing up the system keyboard; the old type is
					// restored right after.
					edittext.setInputType(InputType.TYPE_NULL);
					edittext.onTouchEvent(event);
					edittext.setInputType(inType);
				}
				else consumed=true;
				return consumed;
			}
			
		});
		// Adds the auto-complete flag to the field's existing input type flags.
		edittext.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | (edittext.getInputType()));
	}
	

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		    // values[2] of the orientation sensor is the roll in degrees, which is fed straight
		    // into the side choice.
		    rollangle=event.values[2];
		    assignkeyboard(rollangle);
		
	}
}
