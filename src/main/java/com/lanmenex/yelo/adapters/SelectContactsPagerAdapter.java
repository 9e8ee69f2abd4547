package com.lanmenex.yelo.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanmenex.yelo.FragmentSelectContacts;
import com.lanmenex.yelo.FragmentSelectGroupContacts;
import com.lanmenex.yelo.FragmentSelectRecentContacts;

/**
 * Three-tab pager of SelectContacts: recent at position 0, contacts at 1, groups at 2. Each tab is
 * the one instance its newInstance keeps, so getItem hands back the page that is shown.
 */
public class SelectContactsPagerAdapter extends FragmentPagerAdapter {

	private Context _context;

	public SelectContactsPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		_context = context;
	}

	@Override
	public Fragment getItem(int position) {
		// A position other than 0 to 2 returns this empty Fragment.
		Fragment f = new Fragment();
		switch (position) {
		case 0:
			f = FragmentSelectRecentContacts.newInstance(_context);
			break;
		case 1:
			f = FragmentSelectContacts.newInstance(_context);
			break;
		case 2:
			f = FragmentSelectGroupContacts.newInstance(_context);
			break;
		}
		return f;
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		CharSequence string;
		switch (position) {
		case 0:
			string = "Recent";
			break;
		case 1:
			string = "Contacts";
			break;
		case 2:
			string = "Groups";
			break;
		default:
			string = super.getPageTitle(position);
		}
		return string;
	}
}
