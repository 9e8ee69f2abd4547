/*
 * Shows the stickers of one set in a grid and passes a tapped sticker to a listener. newInstance
 * puts the sticker array into the fragment's arguments, and onCreateView reads it back before it
 * builds the adapter, so the fragment must be created through newInstance. onItemClick then uses
 * the grid position to index that same array.
 */
package com.lanmenex.yelo.stickers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lanmenex.yelo.R;
import com.lanmenex.yelo.stickers.data.Sticker;

/**
 * One page of the sticker keyboard: the stickers of one set. A tap hands the sticker to the
 * nearest host (parent fragment, else the activity) that is an OnStickerClickedListener.
 */
public class StickersGridFragment extends Fragment implements AdapterView.OnItemClickListener {

	public interface OnStickerClickedListener {
		void onStickerClicked(Sticker sticker);
	}

	private static final String STICKERS = "stickers";

	/**
	 * Set in onCreateView; onItemClick indexes it by grid position, which lines up because the
	 * adapter wraps this same array.
	 */
	private Sticker[] stickers;

	public static StickersGridFragment newInstance(Sticker[] stickers) {
		StickersGridFragment fragment = new StickersGridFragment();
		Bundle args = new Bundle();
		// Keeping the array in the arguments lets the framework restore it when the fragment is
		// recreated.
		args.putSerializable(STICKERS, stickers);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sticker_grid, container, false);
		stickers = (Sticker[]) getArguments().getSerializable(STICKERS);
		GridView grid = (GridView) view.findViewById(R.id.StickerGridView);
		grid.setAdapter(new ArrayAdapter<Sticker>(getActivity(), R.layout.sticker_item, stickers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused; a row is inflated only when the grid gives none.
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.sticker_item, parent, false);
				}
				((ImageView) convertView.findViewById(R.id.sticker_icon)).setImageResource(getItem(position).getResourse());
				return convertView;
			}
		});
		grid.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OnStickerClickedListener listener = findListener();
		if (listener != null) {
			listener.onStickerClicked(stickers[position]);
		}
	}

	private OnStickerClickedListener findListener() {
		// Checks nested parent fragments from the nearest outward, then the activity; if none
		// implements the interface, the result is null and the tap is ignored.
		for (Fragment host = getParentFragment(); host != null; host = host.getParentFragment()) {
			if (host instanceof OnStickerClickedListener) {
				return (OnStickerClickedListener) host;
			}
		}
		return getActivity() instanceof OnStickerClickedListener ? (OnStickerClickedListener) getActivity() : null;
	}
}
