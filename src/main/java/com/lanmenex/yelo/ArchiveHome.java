/*
 * Shows the archive as a swipeable ViewPager whose tabs sit in a custom action bar view sized to
 * the display width. The pages come from ViewPagerArchiveAdapter. The tab strip is styled from the
 * current Helper.YeloTheme in setTheme, which runs at creation and again on every resume, so a
 * theme change made elsewhere shows when the user returns. Changing page finishes any action mode
 * kept in State.SystemData.homeActionMode, so a multi-select started on one page does not stay
 * open on another.
 */
package com.lanmenex.yelo;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanmenex.yelo.adapters.ViewPagerArchiveAdapter;
import com.lanmenex.yelo.utils.Helper;
import com.astuetz.PagerSlidingTabStrip;
import com.lanmenex.yelo.utils.State;

public class ArchiveHome extends FragmentActivity {

	private Helper.YeloTheme theme;
	private ViewPagerArchiveAdapter pagerAdapter;
	private ViewPager mViewPager;
	private PagerSlidingTabStrip tabs;
	Typeface font;


	  @Override
	  @TargetApi(19)
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_archive_home);
	    ActionBar actionBar = getActionBar();
	    actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
		View actionBarView = LayoutInflater.from(this).inflate(R.layout.home_action_bar,
                null);
		 Display display = getWindowManager().getDefaultDisplay();
		 Point size = new Point();
		 display.getSize(size);
		 // The custom bar spans the full display width; its height comes from Helper.dpToPix(this,
		 // 50).
		 ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(size.x,Helper.dpToPix(this, 50));
		 actionBarView.setLayoutParams(params);
		 tabs = (PagerSlidingTabStrip) actionBarView.findViewById(R.id.tabs);
		
		 // Ending the shared action mode here clears the selection of the page being left; the
		 // null check covers the usual case where no selection is active.
		 ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		        @Override
		        public void onPageSelected(int position) {
		        	if(State.SystemData.getInstance().homeActionMode!=null) State.SystemData.getInstance().homeActionMode.finish();
		        }

		      
		 };
		 
		 
		 actionBar.setCustomView(actionBarView);
		 actionBar.setDisplayShowCustomEnabled(true);
	        // Tab titles are drawn with this asset font, which is applied to the strip below.
	        font = Typeface.createFromAsset(getAssets(), "fontello.ttf");
			pagerAdapter = new ViewPagerArchiveAdapter(this, getSupportFragmentManager());
			mViewPager = (ViewPager) findViewById(R.id.archivepager);
	        mViewPager.setAdapter(pagerAdapter);
	        mViewPager.setOnPageChangeListener(onPageChangeListener);
	        tabs.setTypeface(font, Typeface.NORMAL);
	        // setViewPager hooks the strip to the pager's page events, so the same listener is
	        // also handed to the strip, which passes page changes on to it.
	        tabs.setViewPager(mViewPager);
	        tabs.setOnPageChangeListener(onPageChangeListener);
	        // Must run after tabs is assigned, since setTheme styles it.
	        setTheme();
	 }
	
	  
	  
	  
	  
	  /**
	   * Night mode selects the night colours; any other value falls back to the day colours.
	   */
	  public void setTheme(){
	    	theme= Helper.YeloTheme.getTheme(this);
	    	tabs.setIndicatorColor(theme.getColor1());
	    	if (theme.getThemeMode()==Yelo.ThemeMode.NIGHT_MODE){
				tabs.setTextColorResource(R.color.tab_icon_night);
				tabs.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
				
			}else{
				tabs.setTextColorResource(R.color.tab_icon_day);
				tabs.setBackgroundColor(getResources().getColor(R.color.rowNormalDay));
				
			}
	    }
	    
	    @Override
	    protected void onResume(){
	    	// Re-reads the theme on every return so that a change made in another screen takes
	    	// effect here.
	    	setTheme();
	    	super.onResume();
	    }
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {

	        return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	   
	    return true;
	    }


	

	    @Override
	    protected void onPause() {
	      
	        super.onPause();
	        
	    }


	    
}
