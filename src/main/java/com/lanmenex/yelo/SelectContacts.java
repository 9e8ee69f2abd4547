/*
 * Contact picker that hands its caller a comma-separated list of trimmed phone numbers. onCreate
 * builds a custom action bar with back and done controls, fills selectedContacts from the
 * "selected" extra, and shows pages from SelectContactsPagerAdapter, starting at page 1. addGroup,
 * removeGroup and addNumber change the shared list, and each one resets selectedOnce and the done
 * control's visibility from the new list size. getSelected exposes the same list. Done returns
 * RESULT_OK with the joined numbers, while back, or done with nothing changed or an empty list,
 * returns RESULT_CANCELED.
 */
package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanmenex.yelo.adapters.SelectContactsPagerAdapter;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.utils.Helper;
import com.astuetz.PagerSlidingTabStrip;
import com.lanmenex.yelo.utils.customviews.FontelloTextView;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class SelectContacts extends FragmentActivity  {

	private GradientDrawable roundBg;
	private FontelloTextView tick;
	private SelectContactsPagerAdapter pagerAdapter;
	private ViewPager mViewPager;
	private ArrayList<String> selectedContacts;
	/**
	 * Starts false and is set only by the add and remove calls. A list preset from the extra
	 * therefore still cancels on done until at least one change is made.
	 */
	private boolean selectedOnce=false;
	private Helper.YeloTheme theme;
	private ActionBar actionBar;
	private LinearLayout done;
	private FontelloTextView backToHome;
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_contacts);
		theme = Helper.YeloTheme.getTheme(this);
		
		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate( R.layout.select_contact_actionbar, null);
		Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
		// The custom action bar view spans the full screen width and is Helper.dpToPix(this, 60)
		// tall.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(size.x,Helper.dpToPix(this, 60));
		v.setLayoutParams(lp);		
		
		roundBg = new GradientDrawable();
		roundBg.setShape(GradientDrawable.OVAL);
		// The tick is drawn as a circle with a dpToPix(1) stroke, filled with theme colour 3.
		roundBg.setStroke(Helper.dpToPix(this, 1), getResources().getColor(R.color.rowNormalDay));
		roundBg.setColor(theme.getColor3());
		
		tick = (FontelloTextView) v.findViewById(R.id.tick);
		backToHome = (FontelloTextView) v.findViewById(R.id.backToHome);
		done = (LinearLayout) v.findViewById(R.id.done);
		done.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				// Cancels if no add or remove call has run in this session, or if the list is
				// empty.
				if(!selectedOnce || selectedContacts.size()==0){
					setResult(RESULT_CANCELED,resultIntent);
				}else{
					// Joins with a comma after each number, then cuts off the last one. For
					// example, ["123","456"] builds "123,456," and ends as "123,456". The list is
					// non-empty here, so the cut always removes a real comma.
					String resultString = "";
					for (int i=0;i<selectedContacts.size();i++){
						resultString += selectedContacts.get(i) + ",";
					}
					resultString = resultString.substring(0,resultString.length()-1);
					resultIntent.putExtra("result", resultString);
					setResult(RESULT_OK,resultIntent);
				}
				finish();
			}
		});
		
		backToHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reuses onBackPressed, so this control also returns RESULT_CANCELED.
				SelectContacts.this.onBackPressed();
				
			}
		});
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			tick.setBackgroundDrawable(roundBg);
		}else{
			tick.setBackground(roundBg);
		}
		
		
		actionBar.setCustomView(v);
		actionBar.setDisplayShowCustomEnabled(true);
		
		Bundle bundle = getIntent().getExtras();
		String selected;
		selectedContacts = new ArrayList<String>();
		if(bundle != null) {
			selected = bundle.getString("selected");
			String[] keys;
			// Logs "null" when the extra is missing.
			Log.v("TAG", selected + "");
			if(selected != null && !selected.isEmpty()){
				// The "selected" extra is comma-separated. split drops trailing empty strings; an
				// empty extra, which would still yield one "" entry, selects nothing.
				keys = selected.split(",");
				for(int i=0;i<keys.length;i++){
					selectedContacts.add(keys[i]);
				}
			}
		}
		
		pagerAdapter = new SelectContactsPagerAdapter(this, getSupportFragmentManager());
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(pagerAdapter);
		
		ViewPager.OnPageChangeListener simplePageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each time the recent-contacts page is selected, it refreshes from the shared
                // list, so changes made on another page appear there.
                Fragment frag = pagerAdapter.getItem(position);
                Log.v("SELECT_CONTACT_PAGER","Position:"+position);
                if(frag instanceof FragmentSelectRecentContacts){
                	Log.v("SELECT_CONTACT_PAGER","RECENT");
                	((FragmentSelectRecentContacts)frag).updateSelectedContacts();
                }
            }
            
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
        };
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		// The tab strip takes the pager's own listener in setViewPager and passes page changes on
		// to this one.
		tabs.setOnPageChangeListener(simplePageListener);
		tabs.setViewPager(mViewPager);
		mViewPager.setCurrentItem(1);
		setTheme();
	}
	
	private PagerSlidingTabStrip tabs;
	public ArrayList<String> getSelected(){
		return selectedContacts;
	}
	
	/**
	 * Adds each member's trimmed number unless it matches an entry that was in the list when the
	 * call began. size is read once, so numbers added during this call are not checked against.
	 * For example, list ["1"] with members 1 and 2 becomes ["1","2"].
	 */
	public void addGroup(ArrayList<ContactEntity> members){
		int size = selectedContacts.size();
		
		boolean canAdd;
		
		for(int i=0;i<members.size();i++){
			canAdd=true;
			for(int j=0;j<size;j++){
				if(Helper.getTrimmedNumber((members.get(i)).getNumber()).equals(selectedContacts.get(j))){
					canAdd=false;
					break;
				}
			}
			if(canAdd)
				selectedContacts.add(Helper.getTrimmedNumber((members.get(i)).getNumber()));
		}
		
		if(selectedContacts.size()==0){
			selectedOnce = false;
			done.setVisibility(View.INVISIBLE);
		}
		else{
			done.setVisibility(View.VISIBLE);
			selectedOnce=true;
		}
	}
	
	/**
	 * Removes every entry that matches any member's trimmed number, repeats included, because the
	 * index steps back after each removal.
	 */
	public void removeGroup(ArrayList<ContactEntity> members){
		
		for(int i=0;i<selectedContacts.size();i++){
			for(int j=0;j<members.size();j++){
				if(Helper.getTrimmedNumber((members.get(j)).getNumber()).equals(selectedContacts.get(i))){
					selectedContacts.remove(i);
					// re-check the element that moved into this index
					i--;
					break;
				}
			}
		}
		
		if(selectedContacts.size()==0){
			selectedOnce = false;
			done.setVisibility(View.INVISIBLE);
		}
		else{
			done.setVisibility(View.VISIBLE);
			selectedOnce=true;
		}
	}
	
	/**
	 * added says whether trimmedNumber is already selected. true removes its first occurrence and
	 * false appends it without a duplicate check, so each call toggles one number.
	 */
	public void addNumber(String trimmedNumber,boolean added){
		if(added){
			for(int i=0;i<selectedContacts.size();i++){
				if(selectedContacts.get(i).equals(trimmedNumber)){
					selectedContacts.remove(i);
					break;
				}
			}
		}else{
			selectedContacts.add(trimmedNumber);
		}
		if(selectedContacts.size()==0){
			selectedOnce=false;
			done.setVisibility(View.INVISIBLE);
		}
		else{
			done.setVisibility(View.VISIBLE);
			selectedOnce = true;
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return true;
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
		case android.R.id.home:
			// Clears selectedOnce and goes back. onBackPressed reports RESULT_CANCELED either way.
			selectedOnce=false;
			onBackPressed();
			break;
			
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void setTheme(){

		// The indicator uses theme colour 1, the same colour set on the action bar below.
		tabs.setIndicatorColor(theme.getColor1());

		
		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE){
			tabs.setTextColorResource(R.color.tab_icon_night);
			tabs.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
		}else{
			tabs.setTextColorResource(R.color.tab_icon_day);
			tabs.setBackgroundColor(getResources().getColor(R.color.rowNormalDay));
		}
		
		ColorDrawable colorDrawable = new ColorDrawable(theme.getColor1());
		actionBar.setBackgroundDrawable(colorDrawable);
		
		
	}
	
	@Override
	public void onBackPressed() {
		// Back always reports RESULT_CANCELED, whatever is selected, so only done can return
		// numbers.
		Intent resultIntent = new Intent();
		setResult(RESULT_CANCELED,resultIntent);
		super.onBackPressed();
	}
	
	
}
