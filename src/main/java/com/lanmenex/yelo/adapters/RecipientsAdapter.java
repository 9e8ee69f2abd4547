/*
 * Renders contact rows with a name, a number, a photo or initials badge, and round call and
 * message buttons. updateTheme caches the font size, the theme and two oval drawables. getView
 * picks a night or day row layout from that cached theme, so updateTheme must run again after the
 * theme or font changes. The call button dials the row's number, and the message button opens
 * ConversationDialog for that contact.
 */
package com.lanmenex.yelo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenex.yelo.ConversationDialog;
import com.lanmenex.yelo.R;
import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.customviews.FontelloTextView;

import java.util.ArrayList;

public class RecipientsAdapter extends ArrayAdapter<ContactEntity>
{
	private Context context;
	private ArrayList<ContactEntity> data;
	/**
	 * Filled with the theme's first colour and drawn behind the initials when a contact has no
	 * photo.
	 */
	private GradientDrawable captionBg;
	/**
	 * A one-pixel ring in the theme's fourth colour over a fill of its third. One instance backs
	 * both the call and message buttons of every row.
	 */
	private GradientDrawable roundBg;
	private int fontsize;
	private Typeface font;
	private Database database;
	private int activityType;
	private Helper.YeloTheme theme;
	
	public RecipientsAdapter(Context context, int resource,ArrayList<ContactEntity> objects)
	{
		super(context, resource, objects);
		this.context 	    = context;
		this.data	        = objects;
        this.database       = Database.getInstance(context);
        this.font           = Typeface.createFromAsset(context.getAssets(), "fontello.ttf");
        updateTheme();
	}

	public void updateTheme()
    {
        fontsize            = database.getFontSize();
        theme           	= Helper.YeloTheme.getTheme(context);

        captionBg           = new GradientDrawable();
        captionBg.setShape(GradientDrawable.OVAL);
        captionBg.setColor(theme.getColor1());

        roundBg           = new GradientDrawable();
        roundBg.setShape(GradientDrawable.OVAL);
        roundBg.setStroke(1, theme.getColor4());
        roundBg.setColor(theme.getColor3());
    }

	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView=null;

		// Rows come from one of two layouts chosen by mode, not from the resource id given to the
		// constructor.
		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE)
		{
			rowView = inflater.inflate(R.layout.recipient_list_row_night, parent, false);
		}
		else
		{
			rowView = inflater.inflate(R.layout.recipient_list_row, parent, false);
		}

		TextView fullName       = (TextView)rowView.findViewById(R.id.contact_name);
		TextView number       	= (TextView)rowView.findViewById(R.id.contact_number);
		ImageView icon        	= (ImageView) rowView.findViewById(R.id.contactIcon);
		LinearLayout captionLayout = (LinearLayout)rowView.findViewById(R.id.userCaptionLayout);
		TextView caption        = (TextView)rowView.findViewById(R.id.userCaption);
		FontelloTextView call 	= (FontelloTextView)rowView.findViewById(R.id.call);
		FontelloTextView message = (FontelloTextView)rowView.findViewById(R.id.message);
		LinearLayout layout    	= (LinearLayout)rowView.findViewById(R.id.rowlayoutofcontact);
		
		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE)
		{
			call.setTextColor(context.getResources().getColor(R.color.rowNormalNight));	
			message.setTextColor(context.getResources().getColor(R.color.rowNormalNight));			
		}
		else
		{
			call.setTextColor(context.getResources().getColor(R.color.rowNormalDay));
			message.setTextColor(context.getResources().getColor(R.color.rowNormalDay));			
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			call.setBackgroundDrawable(roundBg);
			message.setBackgroundDrawable(roundBg);
		}else{
			call.setBackground(roundBg);
			message.setBackground(roundBg);
		}
		
		final int positionf = position;
		
		// ACTION_CALL places the call directly rather than opening the dialer, which Android
		// allows only when the app holds the CALL_PHONE permission. positionf fixes which row's
		// number is dialled.
		call.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				String callUri = "tel:" + data.get(positionf).getNumber();
      			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(callUri));
      			context.startActivity(callIntent);
			}
		});
		
		// ConversationDialog receives the conversation type FROM_CONTACTS, session type 0, and the
		// contact's number and name as extras under these keys.
		message.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent compose = new Intent(context, ConversationDialog.class);
				compose.putExtra("CONVERSATION_TYPE", Yelo.ConversationType.FROM_CONTACTS);
				compose.putExtra("SESSION_TYPE",0);
				compose.putExtra("NUMBER",  data.get(positionf).getNumber());
				compose.putExtra("USERNAME",  data.get(positionf).getName());
				
				context.startActivity(compose);
			}
		});
		
		
		fullName.setText(data.get(position).getName());
		number.setText(data.get(position).getNumber());
		// The number uses the stored size, the name 4 above it and the caption 6 above it, so 14
		// gives 14, 18 and 20 dip.
		number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
		fullName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize + 4);
		caption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize + 6);
		
		// With a photo the initials badge is hidden; without one the ImageView is hidden and the
		// badge shown, so exactly one of them appears.
		if(data.get(position).getBitmap() != null)
		{
			icon.setImageBitmap(data.get(position).getBitmap());
			captionLayout.setVisibility(View.GONE);
		}
		else
		{
			icon.setVisibility(View.GONE);
			captionLayout.setVisibility(View.VISIBLE);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				captionLayout.setBackgroundDrawable(captionBg);
			}else{
				captionLayout.setBackground(captionBg);
			}
			// Initials come from the first two space-separated words: "anna lee" gives "AL", a
			// single word gives one letter. Spaces around and between the words are skipped.
			String []usernameSplit = data.get(position).getName().trim().split(" +");

			// names that start like a phone number, and an empty name, get "#" instead of initials
			if(usernameSplit[0].length() == 0 || Character.isDigit(usernameSplit[0].charAt(0)) || usernameSplit[0].charAt(0) == '+')
			{
				// Example: "+1 555 0100" and "911" both land here. The length check runs first, so
				// charAt(0) is never called on the empty string that an all-space name splits
				// into.
				caption.setText("#");
			}
			else
			{
				// Only the first character of each word is used, upper-cased, so "mary ann smith"
				// shows "MA".
				caption.setText(""+usernameSplit[0].toUpperCase().charAt(0));
				if(usernameSplit.length > 1)
				{
					caption.append(""+usernameSplit[1].toUpperCase().charAt(0));
				}
			}
		}
		
		return rowView;
	}
}
