/*
 * Supplies the four tabs of the main pager, with the threads, groups, contacts and settings
 * fragments at positions 0 to 3. Each tab is titled with an icon string resource rather than a
 * word. getCount fixes the page count at 4, so the pager asks only for these positions.
 */
package com.lanmenex.yelo.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanmenex.yelo.FragmentContacts;
import com.lanmenex.yelo.FragmentGroups;
import com.lanmenex.yelo.FragmentSettings;
import com.lanmenex.yelo.FragmentThreads;
import com.lanmenex.yelo.R;

public class ViewPagerAdapter extends FragmentPagerAdapter  {
	
	private Context _context;

	public ViewPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		_context = context;
	}

	@Override
	public Fragment getItem(int position) {
		// A position outside 0 to 3 returns this plain empty Fragment.
		Fragment f = new Fragment();
		switch (position) {
		case 0:
			f = FragmentThreads.newInstance(_context);
			break;
		case 1:
			f = FragmentGroups.newInstance(_context);
			break;
		case 2:
			f = FragmentContacts.newInstance(_context);
			break;
		case 3:
			f = FragmentSettings.newInstance(_context);
			break;
		}

		return f;
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		
		CharSequence string;
		
		switch (position) {
		case 0:
			string = _context.getString(R.string.icon_message);
			break;
		case 1:
			string = _context.getString(R.string.icon_group);
			break;
		case 2:
			string = _context.getString(R.string.icon_contact);
			break;
		case 3:
			string = _context.getString(R.string.icon_settings);
			break;
		default:
			// Any other position falls back to the PagerAdapter default title.
			string = super.getPageTitle(position);
		}
		
		return string;
	}
}
