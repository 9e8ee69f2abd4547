/*
 * Supplies a two-page pager with the archive fragment at position 0 and the screen fragment at
 * position 1. Both tab titles are icon strings resolved once in the constructor and returned
 * unchanged by getPageTitle.
 */
package com.lanmenex.yelo.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanmenex.yelo.FragmentArchive;
import com.lanmenex.yelo.FragmentScreen;
import com.lanmenex.yelo.R;

public class ViewPagerArchiveAdapter extends FragmentPagerAdapter  {

	private Context _context;
	/**
	 * Looked up once, so getPageTitle needs no resource access on each call.
	 */
	private String iconArchive;
	private String iconScreen;
	
	public ViewPagerArchiveAdapter(Context context, FragmentManager fm) {
		super(fm);
		_context = context;
		iconArchive = context.getResources().getString(R.string.icon_archive);
		iconScreen = context.getResources().getString(R.string.icon_screen);
	}

	@Override
	public Fragment getItem(int position) {
		// Positions other than 0 and 1 get this plain empty Fragment.
		Fragment f = new Fragment();
		switch (position) {
		case 0:
			f = FragmentArchive.newInstance(_context);
			break;
		case 1:
			f = FragmentScreen.newInstance(_context);
			break;
		}

		return f;
	}

	@Override
	public int getCount() {
		return 2;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		
		CharSequence string;
		
		switch (position) {
		case 0:
			string = iconArchive;
			break;
		case 1:
			string = iconScreen;
			break;
		default:
			string = super.getPageTitle(position);
		}
		
		return string;
	}

}
