/*
 * Launch screen. It paints a radial gradient from the first theme's three colours, then sends the
 * user on to Home if the database reports the app as used, or else starts ReadContacts for a first
 * run. When started with the extra noti set to "yes", it schedules a relaunch of its own intent
 * and kills its process. The login and signup buttons are hidden, and the click and animation
 * callbacks do nothing.
 */
package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lanmenex.yelo.async.tasks.ReadContacts;
import com.lanmenex.yelo.connectivity.SMSReceiver;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.SessionManager;

public class MainPage extends Activity implements View.OnClickListener,Animation.AnimationListener{

	RelativeLayout background;
	SessionManager session;
	SharedPreferences.Editor toEdit;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_page);
		
		// For restarting the App
		Intent intent = getIntent();
		Bundle b =intent.getExtras();
		if(b!=null){
			String noti = b.getString("noti");
			// The restart path flips noti to "no" on the current intent before copying it. The
			// relaunched activity therefore takes the normal path instead of scheduling itself
			// again.
			if("yes".equals(noti)){
				intent.putExtra("noti","no");
				AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				// The alarm fires 300 ms from now. FLAG_CANCEL_CURRENT replaces any pending intent
				// still held under request code 0, and killProcess then ends this process at once.
				mgr.set(AlarmManager.RTC, System.currentTimeMillis()+300, PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), PendingIntent.FLAG_CANCEL_CURRENT));
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
		background = (RelativeLayout) findViewById(R.id.main_page_bg);
		// The three entries of row 0 of themeColors are used as colour resource ids, which gives
		// three gradient stops.
		final int colors[] = {getResources().getColor(Yelo.Themes.themeColors[0][0]),getResources().getColor(Yelo.Themes.themeColors[0][1]),getResources().getColor(Yelo.Themes.themeColors[0][2])};
		GradientDrawable g;
		// setColors only exists from Jelly Bean on. Older builds pass the colours through the
		// constructor instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){	
	        GradientDrawable g1 =  new GradientDrawable();
	        g1.setShape(GradientDrawable.RECTANGLE);
	        g1.setGradientType(GradientDrawable.RADIAL_GRADIENT);
	        // The gradient radius is given in pixels, so the gradient's visible size depends on
	        // screen density.
	        g1.setGradientRadius(560);
	        g=((GradientDrawable) g1.mutate());
	        g.setColors(colors);
		}else{
			g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			g.setShape(GradientDrawable.RECTANGLE);
			g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
			g.setGradientRadius(560);
		}
		// setBackground also needs Jelly Bean, so older builds use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			background.setBackgroundDrawable(g);
		}else{
			background.setBackground(g);
		}
		
		smsRec = new SMSReceiver();
		SessionManager.getInstance(this);
		Database db= Database.getInstance(this);
		// A used app goes straight to Home, and finish takes this screen off the back stack.
		// finish does not return early, so the button setup below runs on both paths.
		if(db.isAppUsed()){
			
			Intent home = new Intent(this, Home.class);
			startActivity(home);
			finish();
			
		}else{
				ReadContacts readContacts = new ReadContacts(this);
				readContacts.execute();
		}
		
		Button login = (Button) findViewById(R.id.login);
		Button signup = (Button) findViewById(R.id.signup);
		
		// Both buttons start invisible, and nothing in this class makes them visible again.
		login.setVisibility(View.INVISIBLE);
		signup.setVisibility(View.INVISIBLE);
		login.setOnClickListener(this);
		signup.setOnClickListener(this);
		
	}
	
	SMSReceiver smsRec;	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_page, menu);
		return true;
	}
		
	@Override
	public void onClick(View v) {
		int resourseID = v.getId();
		
		switch (resourseID) {

		default: {
		}
		break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
