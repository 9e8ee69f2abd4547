/*
 * Runs the main tabbed screen: a ViewPager filled by ViewPagerAdapter, with a PagerSlidingTabStrip
 * placed inside a custom action bar view. onCreate builds the action bar and the pager. One
 * page-change listener then keeps currentPage pointing at the visible fragment, does pending setup
 * on the contacts or threads page, and ends any open home action mode. setTheme colours the tab
 * strip for the stored day or night mode and runs again on every resume. onResume and onPause
 * report foreground state to State.SystemState and Yelo, and the back key goes first to the
 * threads fragment on tab 0.
 */
package com.lanmenex.yelo;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmenex.yelo.adapters.ViewPagerAdapter;
import com.lanmenex.yelo.utils.Helper;
import com.astuetz.PagerSlidingTabStrip;
import com.lanmenex.yelo.utils.State;

public class Home extends FragmentActivity {
	
	private PagerSlidingTabStrip tabs;
	private ViewPagerAdapter pagerAdapter;
	private ViewPager mViewPager;
	private Helper.YeloTheme theme;
	
	
	public interface OnBackButtonPressedListener{
		public void onBackButtonPressed();
	}
	
	public Home() {
		currentPage = null;
	}
	
	/**
	 * The fragment taken from the adapter for the selected position. It is set once in onCreate
	 * and again on each page change.
	 */
	private Fragment currentPage;
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.home);
		
		ActionBar ab = getActionBar();
		theme =Helper.YeloTheme.getTheme(this);
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate( R.layout.home_action_bar, null);
		
		Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
		// The custom action bar view spans the full screen width and is Helper.dpToPix(this, 50)
		// tall.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(size.x,Helper.dpToPix(this, 50));
		v.setLayoutParams(lp);
		
		tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
		ab.setCustomView(v);
		ab.setDisplayShowCustomEnabled(true);
		
		font = Typeface.createFromAsset(this.getAssets(),"fontello.ttf");
		
		// Registers this activity with SystemState. onPause undoes this and onResume repeats it.
		State.SystemState.getInstance().setDefaultApp(this);

		pagerAdapter = new ViewPagerAdapter(this, getSupportFragmentManager());
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(pagerAdapter);
		
		// Seeds currentPage before any swipe, so it is set even if onPageSelected never fires for
		// the first page.
		currentPage = pagerAdapter.getItem(mViewPager.getCurrentItem());
		
		ViewPager.SimpleOnPageChangeListener simplePageListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = pagerAdapter.getItem(position);
                State.SystemData sysData = State.SystemData.getInstance();
                // The contacts page gets its theme once per position. If setTheme throws, the flag
                // stays false, so the next visit to that page tries again.
                if(currentPage instanceof FragmentContacts && !sysData.isSettingsUpdated(position)){
                	try{
                		((FragmentContacts) currentPage).setTheme();
                		sysData.setSettingsUpdated(position, true);
                	}catch(Exception e){
                		sysData.setSettingsUpdated(position, false);
                	}
                }else if(currentPage instanceof FragmentThreads){
                	((FragmentThreads) currentPage).prepareActionMode();
                	// The threads page prepares its action mode on every visit. This branch only
                	// ever sets the flag to true and never clears it.
                	if(!sysData.isSettingsUpdated(position)){
                		sysData.setSettingsUpdated(position, true);
                	}
                }
                
                // Leaving a page ends any action mode opened on the home screen, so its selection
                // does not carry over to another tab.
                if(State.SystemData.getInstance().homeActionMode!=null)
                	State.SystemData.getInstance().homeActionMode.finish();
            }
        };
		// tabs.setViewPager below installs the strip's own listener on the pager. This listener
		// then gets page changes through the strip's delegate, set two lines down.
		mViewPager.setOnPageChangeListener(simplePageListener);
		
		tabs.setTypeface(font, Typeface.NORMAL);
		tabs.setOnPageChangeListener(simplePageListener);
		tabs.setViewPager(mViewPager);
		
		
		// Starts on tab 0, the page that onBackPressed treats as the threads fragment.
		mViewPager.setCurrentItem(0);
		setTheme();
	}
	
	private Typeface font;
	public void setTheme() {
		Log.v("Home","initiate Theme");
		tabs.setIndicatorColor(theme.getColor1());
		
		// Night mode selects the night palette; any other value falls back to day.
		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE){
			
			tabs.setTextColorResource(R.color.tab_icon_night);
			tabs.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
		}else{
			tabs.setTextColorResource(R.color.tab_icon_day);
			tabs.setBackgroundColor(getResources().getColor(R.color.rowNormalDay));
		}

		
		// Asks the pager to refresh its pages after the colours change.
		pagerAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		// Reapplies the theme each time the screen returns, so the tab colours follow a theme
		// change made while it was hidden.
		setTheme();
		State.SystemState.getInstance().setDefaultApp(this);
		Yelo.setHomeResumed();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Mirrors onResume in reverse order: home is marked paused, then removed as the default
		// app.
		Yelo.setHomePaused();
		State.SystemState.getInstance().setNotDefaultApp(this);
		super.onPause();
	}
	
	@Override
  	public void onBackPressed() {
  		// On tab 0 the threads fragment handles back first, and the activity closes only when
  		// backButtonPressed returns false. On any other tab, back moves to tab 0 instead of
  		// leaving.
  		int currentTAb = mViewPager.getCurrentItem();
  		
  		if(currentTAb == 0){
  			FragmentThreads threads = (FragmentThreads) pagerAdapter.getItem(currentTAb);
  			if(!threads.backButtonPressed())
  				super.onBackPressed();
  			}else{
  			mViewPager.setCurrentItem(0);
  		}
  		
  		
  	}
}
