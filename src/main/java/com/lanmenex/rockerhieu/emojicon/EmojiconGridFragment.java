package com.lanmenex.rockerhieu.emojicon;

import java.util.ArrayList;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lanmenex.rockerhieu.emojicon.emoji.Emojicon;

/**
 * One page of the emoji keyboard: the emoji of a category, or the recent ones. A tap adds the
 * emoji to the recent ones and hands it to the nearest host (parent fragment, else the activity)
 * that is an OnEmojiconClickedListener.
 */
public class EmojiconGridFragment extends Fragment implements AdapterView.OnItemClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	/** Category argument of the recent page; the others are EmojiconHandler.PEOPLE..SYMBOLS. */
	static final int RECENTS = -1;
	private static final String CATEGORY = "category";

	private int category;
	private ArrayList<Emojicon> emojicons;
	private ArrayAdapter<Emojicon> adapter;

	static EmojiconGridFragment newInstance(int category) {
		EmojiconGridFragment fragment = new EmojiconGridFragment();
		Bundle args = new Bundle();
		args.putInt(CATEGORY, category);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.emojicon_grid, container, false);
		GridView grid = (GridView) view.findViewById(R.id.Emoji_GridView);
		category = getArguments().getInt(CATEGORY);
		if (category == RECENTS) {
			emojicons = EmojiconRecents.get(getActivity());
			EmojiconRecents.getPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
		} else {
			emojicons = new ArrayList<Emojicon>(EmojiconHandler.getCategory(category));
		}
		adapter = new ArrayAdapter<Emojicon>(getActivity(), R.layout.emojicon_item, emojicons) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.emojicon_item, parent, false);
				}
				((ImageView) convertView.findViewById(R.id.emojicon_icon)).setImageResource(getItem(position).getIcon());
				return convertView;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		if (category == RECENTS) {
			EmojiconRecents.getPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		}
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Emojicon emojicon = adapter.getItem(position);
		EmojiconRecents.push(getActivity(), emojicon);
		OnEmojiconClickedListener listener = EmojiconsFragment.findHost(this, OnEmojiconClickedListener.class);
		if (listener != null) {
			listener.onEmojiconClicked(emojicon);
		}
	}

	/**
	 * The recent page follows every pick.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		Context context = getActivity();
		if (context != null && EmojiconRecents.RECENTS.equals(key)) {
			emojicons.clear();
			emojicons.addAll(EmojiconRecents.get(context));
			adapter.notifyDataSetChanged();
		}
	}
}
