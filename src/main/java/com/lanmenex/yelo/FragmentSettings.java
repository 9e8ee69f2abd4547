/*
 * Builds the app's settings screen as a 16-row list and applies each change the user makes.
 * onCreateView reads the stored values from Database, fills the shared data array and binds it to
 * SettingsAdapter. Row clicks and long presses then either flip a stored flag in place or open a
 * dialog. Each change is written back to Database, the matching data row's description or check is
 * updated, and adap.notifyDataSetChanged() redraws the list. setTheme re-reads theme and font
 * size, and several dialogs call it after a change; onResume also relies on root, listview and
 * adap, so onCreateView must run first. Most dialogs store themselves in the dialog field and
 * register this fragment as their dismiss listener, which clears that field.
 */
package com.lanmenex.yelo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmenex.yelo.adapters.FontSizeListAdapter;
import com.lanmenex.yelo.adapters.PopupListAdapter;
import com.lanmenex.yelo.adapters.SettingsAdapter;
import com.lanmenex.yelo.adapters.ThemeOptionsAdapter;
import com.lanmenex.yelo.async.tasks.SyncContacts;
import com.lanmenex.yelo.model.FontSizeModel;
import com.lanmenex.yelo.model.SettingsModel;
import com.lanmenex.yelo.model.SingleOptionModel;
import com.lanmenex.yelo.model.ThemesModel;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Database.UpdateThemeModeListener;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.SessionManager;
import com.lanmenex.yelo.utils.State.SystemData;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.ColorPicker.OnColorChangedListener;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.lanmenex.yelo.utils.customviews.FontelloTextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Implements OnDismissListener so that the fragment itself can be passed to setOnDismissListener
 * by most of its dialogs; onDismiss at the end resets the shared dialog state.
 */
public class FragmentSettings extends Fragment implements OnDismissListener
{

	private String TAG = this.getClass().getSimpleName();
	Cursor defaultapp;
	Intent Mringtone;


	RingtoneManager mRingtoneManager;
	ViewGroup root;

	Cursor tonecursor;
	Cursor notisetting;
	Cursor cur_password;
	LinearLayout actlay;
	ListView listview;
	/**
	 * One SettingsModel per list row, indexed exactly by list position (0 to 15). The click switch
	 * and every dialog update rows by these fixed indices, so adding or reordering a row means
	 * changing every index that refers to it.
	 */
	SettingsModel[] data;
	SettingsAdapter adap;

	RadioButton defaultkey;
	RadioButton automatic;
	RadioButton leftnumeric;
	RadioButton rightnumeric;
	int fontsize;
	int notificationChk;
	SessionManager session;
	Database database;
	/**
	 * Holds the currently open dialog for those dialogs that assign it; anonymous listeners
	 * dismiss it through this field, and onDismiss sets it back to null.
	 */
	private Dialog dialog;

	/**
	 * Themes loaded from Database plus one trailing blank ThemesModel that acts as the "add custom
	 * theme" tile. In practice indices 0 to 20 are the themes that can't be deleted, and custom
	 * themes sit from 21 up to the tile.
	 */
	private ArrayList<ThemesModel> themePack;
	private ThemeOptionsAdapter themeOptionsAdapter;
	
	private Helper.YeloTheme theme;
	private int selectedTheme;
	/**
	 * Values stored in selectedDialogOption; each list dialog sets its own constant before
	 * showing, and onDismiss returns it to NONE.
	 */
	private static final int NONE = 0;
	private static final int SELECT_CONVERSATION_TRASITION = 1;
	private static final int SELECT_THEME = 1;
	private static final int SELECT_THEME_MODE = 2;
	private static final int SELECT_FONT_SIZE = 3;
	private int selectedDialogOption;
	
	/**
	 * Latest seek bar value in milliseconds, shared between the seek listener, the Save button and
	 * the Test button of the vibration dialog.
	 */
	private int seekValue = 0;
	/**
	 * Last colour reported by the picker's change listener; it is a field, so a save without any
	 * colour change reuses whatever value it held before (0 until the first change).
	 */
	protected int selectedColor;
	/**
	 * Number of custom themes currently marked for deletion; it enables or disables the delete
	 * icon when it reaches or leaves zero.
	 */
	protected int deletCount;

	/**
	 * Single shared instance handed out by newInstance, so every caller gets the same fragment and
	 * the same field state.
	 */
	private static FragmentSettings frag = null;
	String password;
	/**
	 * Application context captured on the first newInstance call only; later calls keep the
	 * original value.
	 */
	static Context mContext;

	/**
	 * Creates the fragment on the first call and returns that same object on every later call,
	 * ignoring the context passed in after the first time.
	 */
	public static Fragment newInstance(Context context) {
		if (frag == null) {
			mContext = context.getApplicationContext();
			frag = new FragmentSettings();
			return frag;
		} else {
			return frag;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads all stored settings before any view is built. The tone, default-app, notification
		// and password cursors are read at column 1 and then closed, so each one must already be
		// positioned on a row when Database returns it.
		database = Database.getInstance(getActivity());
		fontsize = database.getFontSize();
		theme = Helper.YeloTheme.getTheme(getActivity());
		selectedTheme = database.getSelectedThemeCombinition();

		tonecursor = database.gettone(getActivity());

		defaultapp = database.getdefaultapp(getActivity());

		notisetting = database.getnotificationsetting(getActivity());
		cur_password=database.getarchivepass(getActivity());

		password = cur_password.getString(1);

		// The hide-text notification flag is stored as text and parsed here; a non-numeric value
		// would throw before the screen is built.
		notificationChk = Integer.parseInt(notisetting.getString(1));
		String uri = tonecursor.getString(1);
		// All four cursors are closed once their values are copied into locals and fields; later
		// code uses only those copies.
		tonecursor.close();
		defaultapp.close();
		notisetting.close();
		cur_password.close();
		// The stored tone string is turned into a Uri to look up a human-readable title. If
		// RingtoneManager finds no ringtone, the fallback title set below stays.
		Uri toneUri = Uri.parse(uri);
		
		session = SessionManager.getInstance(getActivity());
		Ringtone ringtone;
		ringtone = RingtoneManager.getRingtone(getActivity(),toneUri);
		String title="Defualt";
		if (ringtone != null) {
			title = ringtone.getTitle(getActivity());
		}

		// Inflated without a parent; the returned root is kept because setTheme later looks up
		// views inside it.
		root = (ViewGroup) inflater.inflate(R.layout.custom_settings,null);

		mRingtoneManager = new RingtoneManager(getActivity());
		listview = (ListView) root.findViewById(R.id.settingslist);
		// Sixteen rows, filled one by one below; every index from 0 to 15 must be assigned before
		// the adapter is built.
		data = new SettingsModel[16];



		// A null result is treated as a missing setting. The defaults are 400 ms intensity and
		// vibration on ("1"), which are written and then read back, so the later parseInt calls
		// always receive stored text.
		String vibStatus = database.getSettings(getActivity(), "VIBRATION_STATUS");	
		String vibIntensity = database.getSettings(getActivity(), "VIBRATION");
		if(vibIntensity == null) {
			database.updateSettings("VIBRATION", "400");
			vibIntensity = database.getSettings(getActivity(), "VIBRATION");
		}
		if(vibStatus == null) {
			database.updateSettings("VIBRATION_STATUS", "1");
			vibStatus = database.getSettings(getActivity(), "VIBRATION_STATUS");
		}
		
		data[0] = new SettingsModel("Archieved/Screened Message",
				"Click to open your secured messages(Password required)",0);
		
		data[1] = new SettingsModel("Password for Secure Folder",
				"Update or change password for secure folder",0);
		data[2] = new SettingsModel("Themes",theme.getThemeName(),0);
		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE)
			data[3] = new SettingsModel("Theme Mode","Night Mode",0);
		else
			data[3] = new SettingsModel("Theme Mode","Day Mode",0);
		
		String[] fontSizes = {"Extra Small", "Small", "Medium", "Large", "Extra Large"};
		// Converts the stored point size to a label index. For example, 18 gives (18 - 12) / 2 =
		// 3, which is "Large". This assumes the size is one of the even values 12 to 20 that the
		// font dialog writes.
		data[4] = new SettingsModel("Font Size", fontSizes[(fontsize - 12) / 2],0);
		
		data[5] = new SettingsModel("Set Notification Tone", "(Default)",0);
		
		int intVal = Integer.parseInt(vibStatus);
		int intIntensity = Integer.parseInt(vibIntensity);
		// Any positive status counts as on. The row then shows the stored intensity, for example
		// "Inesity: 400", and the hint about long-pressing the row to change it.
		if(intVal>0) {
			data[6] = new SettingsModel("Vibration", "Inesity: "+intIntensity+"\nPress and hold to change vibration intensity.",1); 
			data[6].setCheck(1);
		}
		else {
			data[6] = new SettingsModel("Vibration", "Off",0);
			data[6].setCheck(0); 
		}
		data[7] = new SettingsModel("Emoji Vibration", "Emojicon and Sticker keyboards tap vibration.",1);
		// Keyboard vibration is unchecked only for 0; any other value shows it as checked.
		if(database.getKeyboardVibrationSettings() == 0) {
			data[7].setCheck(0);
		}
		else {
			data[7].setCheck(1);
		}

		data[8] = new SettingsModel("Hide Text in Notification","Message Text will not be shown if this option is selected",1);
		// Only 0 and 1 set the check explicitly; any other stored value leaves the model's default
		// check state.
		if(notificationChk==0) {
			data[8].setCheck(0);
		} else if(notificationChk==1) {
			data[8].setCheck(1);
		}
		
		data[9] = new SettingsModel("Merge Notification","Merge notifications of multiple new messages from different conversations.",1);
		int merge = database.getMergeNotification();
		if(merge==0) {
			data[9].setCheck(0);
		} else if(merge==1) {
			data[9].setCheck(1);
		}
		
		data[10] = new SettingsModel("Quick Chat","Use \"Enter\" key for sending messages.",1);
		int quickChat = database.getQuichChatSettings();
		if(quickChat==0) {
			data[10].setCheck(0);
		} else if(quickChat==1) {
			data[10].setCheck(1);
		}
		
		data[11] = new SettingsModel("Conversation Transitions","Select conversation pages transition effects",0);
		
		data[12] = new SettingsModel("Screened Contacts","See all screened contacts",0);

		data[13] = new SettingsModel("Mute Contacts", "See all mute contacts",0);
			
		data[14] = new SettingsModel("Sync", "Sync contacts data.",0);

		String[] keyboards = {"Default Keyboard", "Automatic", "Left AlphaNumeric Keypad", "Right AlphaNumeric Keypad"};
		// The stored keyboard choice is used directly as an index into keyboards, matching the "0"
		// to "3" values that showDialogForKeyboard writes.
		data[15] = new SettingsModel("Keyboard", keyboards[database.getKeyboardStrings(getActivity())],0);
		
		
		adap = new SettingsAdapter(getActivity(), R.layout.settingrow, data);
		listview.setAdapter(adap);
		registerForContextMenu(listview);
		// A stored tone of "0" keeps the "(Default)" text; any other value shows the looked-up
		// title, or "Defualt" if no ringtone was found.
		if (!uri.equals("0")) {
			data[5].setSettingDesc(title);
		}
		// Long-press only does something on the vibration row (6). While vibration is on it opens
		// the intensity dialog; while it is off it shows a toast instead.
		listview.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int pos, long id) {
				if(pos==6) {
					selectedTheme = Database.getInstance(getActivity()).getSelectedThemeCombinition();
					if(data[6].getCheck()==1){
						showDialogForVibrationSettings();
					}else {
						Toast.makeText(getActivity(), "Vibration is off.", Toast.LENGTH_LONG).show();
					}
				}
				// Returning true consumes the long press on every row, so no context menu opens
				// from this listener's rows.
				return true;
			}
		});
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Re-reads the selected theme combination before each action so that dialogs
				// opened below see the value currently stored.
				selectedTheme = Database.getInstance(getActivity()).getSelectedThemeCombinition();
				switch(position) {
				// Rows 0 and 1 both send a user who has never used the archive to the first-time
				// password setup. After that, row 0 asks for the password and row 1 changes it.
				case 0:
					if(!database.isArchiveUsed())
						showDialogForArchiveMessageFirstTime();
					else
						showDialogForArchiveMessage();
					break;
				case 1:
					if(!database.isArchiveUsed())
						showDialogForArchiveMessageFirstTime();
					else
						showDialogForChangePassword();
					break;
				case 2:
					showDialogForSelectTheme();
					break;
				case 3:
					showDialogForThemeMode();
					break;
				case 4:
					showDialogForFont();
					break;
				case 5:
					showDialogFortone();
					break;
				// Toggles read the row's current check, write the opposite value to Database, then
				// flip the check and redraw. Turning vibration on re-reads the stored intensity so
				// the description shows the saved value, not the one from screen creation.
				case 6:
						if(data[6].getCheck()==0){
							database.updateSettings("VIBRATION_STATUS", "1");
							String intensity = database.getSettings(getActivity(), "VIBRATION");	
							data[6].setSettingDesc("Inesity: "+intensity+"\nPress and hold to change vibration intensity."); 
						} else{
							database.updateSettings("VIBRATION_STATUS", "0");
							data[6].setSettingDesc("Off");
						}
						data[6].changeCheck();
						adap.notifyDataSetChanged();
						break;
				case 7:
					if(data[7].getCheck()==0) {
						database.activateKeyboardVibration();
					} else {
						database.dectivateKeyboardVibration();
					}
					data[7].changeCheck();
					adap.notifyDataSetChanged();
					break;
				case 8:
					// Writes "1" to hide message text when the row was unchecked and "0" when it
					// was checked, matching the 0/1 parse done in onCreateView.
					if(data[8].getCheck()==0){
						database.updatenotificationsetting("textmessagenotification","1");						
					}else{
						database.updatenotificationsetting("textmessagenotification","0");
					}
					data[8].changeCheck();
					adap.notifyDataSetChanged();
					break;

				case 9:
					if(data[9].getCheck()==0) {
						database.activateMergeNotification();
					} else {
						database.dectivateMergeNotification();
					}
					data[9].changeCheck();
					adap.notifyDataSetChanged();
					break;
					
				case 10:
					if(data[10].getCheck()==0) {
						database.activateQuickChat();
					} else {
						database.dectivateQuickChat();
					}
					data[10].changeCheck();
					adap.notifyDataSetChanged();
					break;
					
				case 11:
					showDialogForSelectTransfers();
					break;
					
				// Rows 12 and 13 open the same SettingsContacts activity; the CONTACT_SETTINGS
				// extra (2 for screened, 1 for mute) selects which list it shows.
				case 12:
					Intent screenedIntent = new Intent(getActivity(), SettingsContacts.class);				
					screenedIntent.putExtra("CONTACT_SETTINGS", 2);
					getActivity().startActivity(screenedIntent);
					break;
					
				case 13:
					Intent muteIntent = new Intent(getActivity(), SettingsContacts.class);				
					muteIntent.putExtra("CONTACT_SETTINGS", 1);
					getActivity().startActivity(muteIntent);
					break;
					
				case 14:
					// The progress dialog can't be cancelled by the user and is handed to
					// SyncContacts, which runs in the background while the dialog stays on screen.
					ProgressDialog dialog = new ProgressDialog(getActivity());
					dialog.setCancelable(false);
					dialog.setMessage("Syncing...");
					SyncContacts updateContacts = new SyncContacts(getActivity(),dialog);				
					updateContacts.execute();
					dialog.show();
					// Restart the app shortly after syncing finishes
					dialog.setOnDismissListener(new OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Schedules a PendingIntent that relaunches the current activity's
							// intent 500 ms from now. FLAG_CANCEL_CURRENT replaces any earlier
							// pending intent with the same request code 0.
							AlarmManager mgr = (AlarmManager)FragmentSettings.this.getActivity().getSystemService(Context.ALARM_SERVICE);
				            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, PendingIntent.getActivity(FragmentSettings.this.getActivity().getBaseContext(), 0, new Intent(FragmentSettings.this.getActivity().getIntent()), PendingIntent.FLAG_CANCEL_CURRENT));
				            // Ending the process right after scheduling the alarm makes the
				            // relaunch start in a fresh process, which then reloads the synced
				            // contact data.
				            android.os.Process.killProcess(android.os.Process.myPid());
							
						}
					});
					break;

				case 15:
					showDialogForKeyboard();
					break;
				}
			}
		});

		return root;
	}

	

	/**
	 * Only the result code is checked, so any result from an activity started here is treated as a
	 * ringtone pick; showDialogFortone is the only caller, with request code 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			Uri uri = intent
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// Silent (no tone picked) keeps the stored tone.
			if (uri == null)
				break;
			// The URI string is what gets stored. If RingtoneManager has no ringtone for it, the
			// raw URI string becomes the row's title.
			String tone = uri.toString();
			Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
			String title = tone;
			if (ringtone != null)
				title = ringtone.getTitle(getActivity());
			data[5].setSettingDesc(title);
			adap.notifyDataSetChanged();
			 Log.v("uritone", tone+" "+title);
			// Persisted after the row is updated; onCreateView reads this same stored value back
			// through gettone on the next build.
			database.updatetone("ringtone", tone);

			break;
		default:
			break;
		}
	}

	/**
	 * Re-reads the theme and font size from Database and recolours the layout and list dividers
	 * for night or day mode. It needs root, listview and adap from onCreateView, so it only works
	 * after the view has been created.
	 */
	public void setTheme() {
		selectedTheme = Database.getInstance(getActivity()).getSelectedThemeCombinition();
		fontsize = database.getFontSize();
		actlay = (LinearLayout) root.findViewById(R.id.settinglayout);
		theme.updateTheme(getActivity());
		
		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			actlay.setBackgroundColor(getActivity().getResources().getColor(R.color.rowNormalNight));		
			listview.setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider_night));
			listview.setDividerHeight(1);
		} else {
			actlay.setBackgroundColor(getActivity().getResources().getColor(R.color.rowNormalDay));
			listview.setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider_day));
			listview.setDividerHeight(1);
		}
		// updateSettings runs before notifyDataSetChanged so the adapter picks up the new theme
		// values before the rows are redrawn.
		adap.updateSettings();	
		adap.notifyDataSetChanged();
	}
	
	@Override
	public void onResume() {
		// Reapplies the theme each time the screen returns, so changes made in other screens (for
		// example in Home) show up here.
		setTheme();
		Log.v("resume", "settings");
		super.onResume();
	}

	
	/**
	 * Shows every theme in a grid with a trailing "add" tile. The same dialog lets the user pick a
	 * theme, enter delete mode for custom themes, or open the colour picker to create a new one.
	 */
	private void showDialogForSelectTheme() {
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.themes_gridview);

		LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.popupTitleLayout);
		TextView title = (TextView) dialog.findViewById(R.id.popupTitle);
		final LinearLayout parent = (LinearLayout) dialog.findViewById(R.id.popupParent);
		final FontelloTextView edit = (FontelloTextView) dialog.findViewById(R.id.edit);
		final FontelloTextView delete = (FontelloTextView) dialog.findViewById(R.id.delete);
		titleLayout.setBackgroundColor(theme.getColor1());
		title.setText("Themes");

		GridView themeOptionsList = (GridView) dialog.findViewById(R.id.gridview);
		themePack = database.getAllThemes();
		// Appends the blank tile that the grid shows last; click handling treats the final
		// position as "create custom theme".
		themePack.add(new ThemesModel());
		deletCount = 0;
		themeOptionsAdapter = new ThemeOptionsAdapter(getActivity(),R.layout.theme_options_row, themePack);
		themeOptionsList.setAdapter(themeOptionsAdapter);
		
		// A size of 22 means 21 stored themes plus the tile, so there are no custom themes to
		// delete and the edit and delete icons are hidden.
		if(themePack.size()==22) {
			themeOptionsAdapter.deactivateDeleteMode();
			edit.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
		}
		
		delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int limit = themePack.size()-1;
				// Scans only custom themes, from index 21 up to the tile. For example, with 24
				// items, indices 21 and 22 are checked and 23 (the tile) is skipped.
				for(int i=21; i<limit; i++) {
					if(themePack.get(i).isSelectedForDelete){
						// Deleting the theme that is in use first falls back to the first theme
						// (id "1") and refreshes this list, the Home activity and the four
						// settings-updated flags in SystemData.
						if(themePack.get(i).isSelected) {
							themePack.get(0).isSelected = true;
							database.updateThemeSelection("1");
							theme.updateTheme(getActivity());
							data[2].setSettingDesc("Theme 1");
							adap.updateSettings();	
							adap.notifyDataSetChanged();
							((Home)getActivity()).setTheme();
							for(int a=0; a<4; a++) {
								SystemData.getInstance().setSettingsUpdated(a, false);
							} 
						}
						database.deleteTheme(themePack.get(i).id);
						// Removing shifts the next theme into index i, so i and limit are both
						// reduced to re-check that slot and keep the tile out of the scan.
						themePack.remove(i);
						i--;
						limit--;
						deletCount--;
					}
				}
				delete.setVisibility(View.GONE);
				edit.setText(getResources().getString(R.string.icon_edit));
				themeOptionsAdapter.deactivateDeleteMode();
				// After deleting, a size of 22 again means only the built-in themes remain, so the
				// edit icon is hidden too.
				if(themePack.size()==22) {
					edit.setVisibility(View.GONE);
					delete.setVisibility(View.GONE);
				}
					
			}
		});
		
		edit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips delete mode. Turning it off clears every delete mark except on the tile;
				// turning it on shows a disabled delete icon until at least one theme is marked.
				themeOptionsAdapter.toggleDeleteMode(!themeOptionsAdapter.isDeleteModeON());
				if(!themeOptionsAdapter.isDeleteModeON()) {
					edit.setText(getResources().getString(R.string.icon_edit));
					for(int i=0; i<(themePack.size()-1); i++) {
						themePack.get(i).isSelectedForDelete = false;
					}
					delete.setVisibility(View.GONE);
					themeOptionsAdapter.notifyDataSetChanged();
				}else {
					edit.setText(getResources().getString(R.string.icon_tick));
					delete.setVisibility(View.VISIBLE);
					delete.setEnabled(false);
					delete.setTextColor(getActivity().getResources().getColor(R.color.textColorDay_H2));
				}
			}
		});

		themeOptionsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Every position except the last is a real theme; the last position is the tile
				// and always opens the custom colour dialog.
				if(position < (themePack.size()-1) ) {
					// In delete mode only positions above 20 (custom themes) can be marked, and
					// each mark or unmark moves deletCount by one.
					if(themeOptionsAdapter.isDeleteModeON() && position>20) {
						themePack.get(position).isSelectedForDelete = !themePack.get(position).isSelectedForDelete;
						if(themePack.get(position).isSelectedForDelete){
							deletCount++;
						}else{
							deletCount--;
						}
						// The delete icon is greyed out and disabled at zero marks and enabled
						// with a different colour otherwise.
						if(deletCount==0){
							delete.setTextColor(getActivity().getResources().getColor(R.color.textColorDay_H2));
							delete.setEnabled(false);
						}else{
							delete.setTextColor(getActivity().getResources().getColor(R.color.rowNormalDay));
							delete.setEnabled(true);
						}
						themeOptionsAdapter.notifyDataSetChanged();
					}else if(!themeOptionsAdapter.isDeleteModeON()) {
						database.updateThemeSelection(""+themePack.get(position).id);
						theme.updateTheme(getActivity());
						dialog.dismiss();
						data[2].setSettingDesc("Theme "+(position+1));
						adap.updateSettings();	
						adap.notifyDataSetChanged();
						((Home)getActivity()).setTheme();
						for(int i=0; i<4; i++) {
							SystemData.getInstance().setSettingsUpdated(i, false);
						} 
					}
				} else {
					showDialogForCustomTheme();
				}
			}
		});

		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			parent.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
		} else {
			parent.setBackgroundColor(getResources().getColor(R.color.rowNormalDay));
		}
		// Recorded before show so that onDismiss can reset it when the dialog closes.
		selectedDialogOption = SELECT_THEME;
		dialog.setCancelable(true);
		dialog.show();
		// The listener is attached after show(); any dismissal from then on clears the dialog
		// field.
		dialog.setOnDismissListener(this);
		
	}
	
	/**
	 * Lets the user choose a vibration length with a seek bar, try it with Test and store it with
	 * Save. This dialog does not register the fragment's dismiss listener.
	 */
	private void showDialogForVibrationSettings() {
		final Dialog vibrationSettingDialogue = new Dialog(getActivity());
		vibrationSettingDialogue.getWindow();
		vibrationSettingDialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
		vibrationSettingDialogue.setContentView(R.layout.vibration_setting_dialogue);

		// Copies the window's current attributes and changes only the width (320 dp converted to
		// pixels) and the height (wrap content).
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(vibrationSettingDialogue.getWindow().getAttributes());
		lp.width = Helper.dpToPix(getActivity(), 320);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		vibrationSettingDialogue.getWindow().setAttributes(lp);

		LinearLayout popupParent = (LinearLayout) vibrationSettingDialogue.findViewById(R.id.parent);

		LinearLayout popupTitleLayout = (LinearLayout) vibrationSettingDialogue.findViewById(R.id.popupTitleLayout);

		popupTitleLayout.setBackgroundColor(theme.getColor1());

		Button test = (Button) vibrationSettingDialogue.findViewById(R.id.test_vib);
		Button save = (Button) vibrationSettingDialogue.findViewById(R.id.save_vib);
		final TextView number = (TextView) vibrationSettingDialogue.findViewById(R.id.vib_intensity_edittext);
		SeekBar seek = (SeekBar) vibrationSettingDialogue.findViewById(R.id.seekBar1);

		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			popupParent.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
			number.setTextColor(getResources().getColor(R.color.textColorNight_text_box));
			save.setTextColor(getResources().getColor(R.color.textColorNight_text_box));
			test.setTextColor(getResources().getColor(R.color.textColorNight_text_box));
		} else {
			popupParent.setBackgroundColor(getResources().getColor(R.color.rowNormalDay));
			number.setTextColor(getResources().getColor(R.color.textColorDay_text_box));
			save.setTextColor(getResources().getColor(R.color.textColorDay_text_box));
			test.setTextColor(getResources().getColor(R.color.textColorDay_text_box));
		}
		
		// The stored intensity starts both the seek bar and seekValue, so pressing Save without
		// moving the bar re-saves the current value.
		seekValue = Integer.parseInt(database.getSettings(getActivity(), "VIBRATION"));
		
		seek.setProgress(seekValue);
		number.setText(""+seekValue+"ms"); 
		
		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				number.setText(Integer.toString(progress)+"ms"); 
				seekValue = progress;
			}
		});
		
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Only values of 100 or more are stored. For example, 99 shows the toast and
					// keeps the dialog open, while 100 is saved, the dialog closes and row 6 is
					// updated.
					if(seekValue>99) {
						Database.getInstance(getActivity()).updateSettings("VIBRATION",""+seekValue);
						vibrationSettingDialogue.dismiss();
						data[6].setSettingDesc("Inesity: "+seekValue+"\nPress and hold to change vibration intensity."); 
						adap.notifyDataSetChanged();
					}else {
						Toast.makeText(getActivity(), "Must be greater than 100ms!", Toast.LENGTH_LONG).show();
					}
				} catch (NumberFormatException e) {
					Toast.makeText(getActivity(), "Invalid Input!", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
		test.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
					// Vibrates for the current seek value in milliseconds without storing it.
					vib.vibrate(seekValue);
				} catch (NumberFormatException e) {
					Toast.makeText(getActivity(), "Invalid input!", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		vibrationSettingDialogue.show();
	}
	
	/**
	 * Opens a HoloColorPicker with saturation and value bars. Saving inserts a new custom theme
	 * and places it in the open theme grid just before the add tile.
	 */
	private void showDialogForCustomTheme() {
		final Dialog customDialog = new Dialog(getActivity());
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.setContentView(R.layout.color_picker_dialogue);

		final LinearLayout titleLayout = (LinearLayout) customDialog.findViewById(R.id.popupTitleLayout);
		TextView title = (TextView) customDialog.findViewById(R.id.popupTitle);
		Button save = (Button) customDialog.findViewById(R.id.save);
		final LinearLayout popupParent = (LinearLayout) customDialog.findViewById(R.id.parent);

		titleLayout.setBackgroundColor(theme.getColor1());
		title.setText("Custom Color");

		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			popupParent.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
			save.setTextColor(getResources().getColor(R.color.textColorNight_text_box));
		} else {
			popupParent.setBackgroundColor(getResources().getColor(R.color.rowNormalDay));
			save.setTextColor(getResources().getColor(R.color.textColorDay_text_box));
		}
		
		final ColorPicker picker = (ColorPicker) customDialog.findViewById(R.id.picker);
		SaturationBar saturationBar = (SaturationBar) customDialog.findViewById(R.id.saturationbar);
		ValueBar valueBar = (ValueBar) customDialog.findViewById(R.id.valuebar);
		
		picker.addSaturationBar(saturationBar);
		picker.addValueBar(valueBar);
		
		// The old centre colour is set to the current theme colour, and
		// setShowOldCenterColor(false) further down hides it before showing.
		picker.setOldCenterColor(theme.getColor1());
		picker.setOnColorChangedListener(new OnColorChangedListener() {
			
			@Override
			public void onColorChanged(int color) {
				// The title bar previews each chosen colour live, and the colour is kept in
				// selectedColor for the Save button.
				titleLayout.setBackgroundColor(color);
				selectedColor = color;
			}
		});
		
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ThemesModel model = new ThemesModel();
				model.color1 = selectedColor;
				model.color2 = selectedColor;
				model.color3 = selectedColor;
				model.isSelected = false;
				// Named from the list size before insertion, which includes the tile. For example,
				// 22 items gives "Theme 22", the same label the grid click builds for the new
				// position 21.
				model.name = "Theme "+themePack.size();
				// The database row gets the picker's current colour as its first colour and
				// selectedColor for the rest, while the in-memory model uses selectedColor for all
				// three; the id returned by insertTheme is kept on the model.
				model.id = database.insertTheme(picker.getColor(), selectedColor, selectedColor, selectedColor,model.name);
				// Inserting at size - 1 keeps the blank tile as the last element, which the grid's
				// click and delete logic rely on.
				themePack.add((themePack.size()-1), model);
				themeOptionsAdapter.notifyDataSetChanged();
				customDialog.dismiss();
			}
		});
		
		picker.setShowOldCenterColor(false);
		customDialog.setCancelable(true);
		customDialog.show();
	}
	
	
	/**
	 * Lists 17 page transition effects. The stored index marks the current one, and a click stores
	 * the clicked position as the new index.
	 */
	private void showDialogForSelectTransfers() {
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_listview);

		LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.popupTitleLayout);
		TextView title = (TextView) dialog.findViewById(R.id.popupTitle);

		titleLayout.setBackgroundColor(theme.getColor1());
		title.setText("Trasitions");

		ListView optionsList = (ListView) dialog.findViewById(R.id.PopupListView);
		ArrayList<SingleOptionModel> transfers = new ArrayList<SingleOptionModel>();
		transfers.add(new SingleOptionModel("Default"));
		transfers.add(new SingleOptionModel("Accordion"));
		transfers.add(new SingleOptionModel("Background To Foreground"));
		transfers.add(new SingleOptionModel("Foreground To Background"));
		transfers.add(new SingleOptionModel("Cube in"));
		transfers.add(new SingleOptionModel("Cube out"));
		transfers.add(new SingleOptionModel("Depth Page Transition"));
		transfers.add(new SingleOptionModel("Flip Horizontal"));
		transfers.add(new SingleOptionModel("Flip Vertical"));
		transfers.add(new SingleOptionModel("Rotate Down"));
		transfers.add(new SingleOptionModel("Rotate Up"));
		transfers.add(new SingleOptionModel("Scale in-out"));
		transfers.add(new SingleOptionModel("Stack Transition"));
		transfers.add(new SingleOptionModel("Tablet Transition"));
		transfers.add(new SingleOptionModel("Zoom in Transition"));
		transfers.add(new SingleOptionModel("Zoom out Transition"));
		transfers.add(new SingleOptionModel("Zoom Out Slide Transition"));
		
		// The stored index is used directly, so it must be between 0 and 16 to match this list.
		transfers.get(database.getPagerTransferIndex()).setSeleted(true);
		
		PopupListAdapter pagerTransferAdapter = new PopupListAdapter(getActivity(), R.layout.single_title, transfers);
		optionsList.setAdapter(pagerTransferAdapter);
		optionsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The position itself is stored; the order of names above therefore defines what
				// each stored index means.
				database.setPagerTransfer(position);
				dialog.dismiss();	
			}
		});
		
		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			optionsList.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
			optionsList.setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider_night));
		} else {
			optionsList.setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider_day));
		}
		
		optionsList.setDividerHeight(1);
		selectedDialogOption = SELECT_CONVERSATION_TRASITION;
		dialog.setCancelable(true);
		dialog.show();
		dialog.setOnDismissListener(this);
	}

	/**
	 * Shows the keyboard choice radio buttons. Each button stores "0" to "3", updates row 15 and
	 * closes the dialog.
	 */
	private void showDialogForKeyboard() {
		dialog = new Dialog(getActivity());
		Window keyboard = dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.sensekeyboard);
		dialog.show();
		dialog.setOnDismissListener(this);

		defaultkey = (RadioButton) dialog.findViewById(R.id.defaultkey);
		automatic = (RadioButton) dialog.findViewById(R.id.automatic);
		leftnumeric = (RadioButton) dialog.findViewById(R.id.leftkey);
		rightnumeric = (RadioButton) dialog.findViewById(R.id.rightkey);

		defaultkey.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				data[15].setSettingDesc("Default Keyboard");
				adap.notifyDataSetChanged();
				// "0" to "3" follow the order of the keyboards array in onCreateView, which is
				// used to turn the stored value back into a label.
				database.updatesensekeyboard("sensingkeyboard", "0");
				dialog.dismiss();
			}
		});

		automatic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				data[15].setSettingDesc("Automatic");
				adap.notifyDataSetChanged();
				database.updatesensekeyboard("sensingkeyboard", "1");
				dialog.dismiss();
			}

		});

		leftnumeric.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				data[15].setSettingDesc("Left AlphaNumeric Keypad");
				adap.notifyDataSetChanged();
				database.updatesensekeyboard("sensingkeyboard", "2");

				dialog.dismiss();
			}

		});
		rightnumeric.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				data[15].setSettingDesc("Right AlphaNumeric Keypad");
				adap.notifyDataSetChanged();
				database.updatesensekeyboard("sensingkeyboard", "3");

				dialog.dismiss();
			}

		});

	}
	
	/**
	 * Launches the system ringtone picker for notification sounds; the choice comes back through
	 * onActivityResult.
	 */
	private void showDialogFortone() {
		Mringtone = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		Mringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_NOTIFICATION);
		Mringtone.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, true);
		String uritone = Database.getInstance(getActivity()).getSettings(getActivity(), "ringtone");
		
		// Pre-selects the stored tone unless it is "0"; a null stored value explicitly passes a
		// null existing URI.
		if (uritone!=null) {
			if(!uritone.equals("0")){
				Uri toneuri = Uri.parse(uritone);

				Mringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						toneuri);
			}
				
		}else if(uritone==null){

			Mringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					(Parcelable) null);

		}

		// Request code 0; onActivityResult checks only the result code.
		startActivityForResult(Mringtone, 0);
	}
		
		/**
		 * Offers Night Mode or Day Mode. The stored value "1" means night and "0" means day, and
		 * the current mode is pre-selected.
		 */
		private void showDialogForThemeMode() {
			dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.popup_listview);
			
			LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.popupTitleLayout);
			TextView title = (TextView) dialog.findViewById(R.id.popupTitle);

			titleLayout.setBackgroundColor(theme.getColor1());
			title.setText("Theme Mode");
			
			ListView optionsList = (ListView) dialog.findViewById(R.id.PopupListView);
			ArrayList<SingleOptionModel> themeModes = new ArrayList<SingleOptionModel>();
			themeModes.add(new SingleOptionModel("Night Mode"));
			themeModes.add(new SingleOptionModel("Day Mode"));
			
			
			PopupListAdapter pagerTransferAdapter = new PopupListAdapter(getActivity(), R.layout.single_title, themeModes);
			optionsList.setAdapter(pagerTransferAdapter);
			optionsList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					if(position==0){
						data[3].setSettingDesc("Night mode");
						adap.notifyDataSetChanged();
						// The theme is re-applied in the callback after Database has stored the
						// mode, so both this screen and Home read the new value.
						database.updatetheme("thememode", "1", new UpdateThemeModeListener() {
							
							@Override
							public void onUpdateThemeMode() {
								setTheme();
								((Home)getActivity()).setTheme();
							}
						});
					}else if(position==1){
						data[3].setSettingDesc("Day mode");
						adap.notifyDataSetChanged();
						database.updatetheme("thememode", "0", new UpdateThemeModeListener() {
							
							@Override
							public void onUpdateThemeMode() {
								setTheme();
								((Home)getActivity()).setTheme();
							}
						});
					}
					// Marks SystemData's settings-updated slots 0 to 3 as false after either
					// choice.
					for(int i=0; i<4; i++) {
						SystemData.getInstance().setSettingsUpdated(i, false);
					}
					dialog.dismiss();
				}
			});
			
			// Only night mode sets a list background; day mode changes only the divider.
			if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
				themeModes.get(0).setSeleted(true);
				optionsList.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
				optionsList.setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider_night));
			} else {
				themeModes.get(1).setSeleted(true);
				optionsList.setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider_day));
			}
			
			optionsList.setDividerHeight(1);
			
			selectedDialogOption = SELECT_THEME_MODE;
			dialog.setCancelable(true);
			dialog.show();
			dialog.setOnDismissListener(this);
			
	}
		
		/**
		 * Lists five font sizes from 12 to 20 points in steps of 2. The stored size pre-selects
		 * its entry, and a click stores the new size.
		 */
		private void showDialogForFont() {
			dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.popup_listview);
			
			LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.popupTitleLayout);
			TextView title = (TextView) dialog.findViewById(R.id.popupTitle);

			titleLayout.setBackgroundColor(theme.getColor1());
			title.setText("Font Size");
			
			ListView optionsList = (ListView) dialog.findViewById(R.id.PopupListView);
			ArrayList<FontSizeModel> fontSizeData = new ArrayList<FontSizeModel>();
			fontSizeData.add(new FontSizeModel("Extra Small", 12));
			fontSizeData.add(new FontSizeModel("Small", 14));
			fontSizeData.add(new FontSizeModel("Medium", 16));
			fontSizeData.add(new FontSizeModel("Large", 18));
			fontSizeData.add(new FontSizeModel("Extra Large", 20));			
			
			FontSizeListAdapter fontAdapter = new FontSizeListAdapter(getActivity(), R.layout.single_title, fontSizeData);
			optionsList.setAdapter(fontAdapter);
			optionsList.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// Each position stores 12 + 2 × position. For example, position 3 stores "18"
					// and labels row 4 "Large".
					switch (position) {
					case 0:
						data[4].setSettingDesc("Extra Small");
						database.updateSettings("fontsize", "12");
						break;

					case 1:
						data[4].setSettingDesc("Small");
						database.updateSettings("fontsize", "14");
						break;
						
					case 3:
						data[4].setSettingDesc("Large");
						database.updateSettings("fontsize", "18");
						break;
					case 4:
						data[4].setSettingDesc("Extra Large");
						database.updateSettings("fontsize", "20");
						break;
					case 2:
						data[4].setSettingDesc("Medium");
						database.updateSettings("fontsize", "16");
						break;

					default:
						break;
					}
					for(int i=0; i<4; i++) {
						SystemData.getInstance().setSettingsUpdated(i, false);
					}
					// setTheme re-reads fontsize from Database, so the next opening of this dialog
					// pre-selects the size just saved.
					setTheme();
					dialog.dismiss();
				}
			});
			
			// A stored size that is not one of these five values leaves no entry pre-selected.
			if(fontsize == 12) {
				fontSizeData.get(0).setSelected(true);
			} else if(fontsize == 14) {
				fontSizeData.get(1).setSelected(true);
			} else if(fontsize ==16) {
				fontSizeData.get(2).setSelected(true);
			} else if(fontsize ==18) {
				fontSizeData.get(3).setSelected(true);
			} else if(fontsize ==20) {
				fontSizeData.get(4).setSelected(true);
			}
			
			if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
				optionsList.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
				optionsList.setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider_night));
			} else {
				optionsList.setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider_day));
			}
			
			optionsList.setDividerHeight(1);
			
			selectedDialogOption = SELECT_FONT_SIZE;
			dialog.setCancelable(true);
			dialog.show();
			dialog.setOnDismissListener(this);
			
	}
	
	/**
	 * Asks for the archive password. A match with the password field opens ArchiveHome; otherwise
	 * a toast explains why not.
	 */
	private void showDialogForArchiveMessage() {
		try{
			dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.pop_password_archive);
			
			LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.popupTitleLayout);
			TextView titleText = (TextView) dialog.findViewById(R.id.popupTitle);
			LinearLayout popupParent = (LinearLayout) dialog.findViewById(R.id.popupParent);
			titleLayout.setBackgroundColor(theme.getColor1());
			Button passwordButton = (Button) dialog.findViewById(R.id.setpassword);
			passwordButton.setText("Proceed");
			final EditText passwordField = (EditText) dialog.findViewById(R.id.passwordfield);
			passwordField.requestFocus();
			
			final EditText confirmField = (EditText) dialog.findViewById(R.id.conpassfirst);
			confirmField.setVisibility(View.GONE);
			passwordField.setHint("Enter Password");
			
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = Helper.dpToPix(getActivity(), 320);
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(lp);
			
			if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
				popupParent.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
				passwordField.setTextColor(getResources().getColor(R.color.textColorNight_text_box));
				passwordButton.setTextColor(getResources().getColor(R.color.textColorNight_text_box));
			} else {
				popupParent.setBackgroundColor(getResources().getColor(R.color.rowNormalDay));
				passwordField.setTextColor(getResources().getColor(R.color.textColorDay_text_box));
				passwordButton.setTextColor(getResources().getColor(R.color.textColorDay_text_box));
			}
			
			dialog.show();
			dialog.setOnDismissListener(this);
			
			passwordButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Input is trimmed before both checks, so surrounding spaces are ignored when
					// comparing with the stored password.
					if(passwordField.getText().toString().trim().equals("")){
						Toast.makeText(getActivity(), "To proceed, please fill all filds!", Toast.LENGTH_LONG).show();
					} else if(passwordField.getText().toString().trim().equals(password)){
						Intent intent = new Intent(getActivity(),ArchiveHome.class);
						startActivity(intent);
						// Dismisses after starting ArchiveHome and clears the field, so reopening
						// the dialog starts empty.
						dialog.dismiss();
						passwordField.setText("");
					}
					else {
						Toast.makeText(getActivity(), "Password doesnot match!", Toast.LENGTH_LONG).show();
					}
				
				}
			});
		}catch(Exception e){
			
		}
	}

	/**
	 *Password Dialog for first time
	 * 
	 */
	private void showDialogForArchiveMessageFirstTime() {

		// Uses the same layout as the password prompt, but with the confirm field visible, so the
		// user sets and confirms a new archive password.
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.pop_password_archive);
		final EditText passwordField = (EditText) dialog.findViewById(R.id.passwordfield);
		final EditText confirmField = (EditText) dialog.findViewById(R.id.conpassfirst);
		Button passwordButton = (Button) dialog.findViewById(R.id.setpassword);
		LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.popupTitleLayout);
		final LinearLayout popupParent = (LinearLayout) dialog.findViewById(R.id.popupParent);
		
		titleLayout.setBackgroundColor(theme.getColor1());
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = Helper.dpToPix(getActivity(), 320);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
		
		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			popupParent.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
			passwordField.setTextColor(getResources().getColor(R.color.textColorNight_text_box));
			confirmField.setTextColor(getResources().getColor(R.color.textColorNight_text_box));
			passwordButton.setTextColor(getResources().getColor(R.color.textColorNight_text_box));
		} else {
			popupParent.setBackgroundColor(getResources().getColor(R.color.rowNormalDay));
			passwordField.setTextColor(getResources().getColor(R.color.textColorDay_text_box));
			confirmField.setTextColor(getResources().getColor(R.color.textColorDay_text_box));
			passwordButton.setTextColor(getResources().getColor(R.color.textColorDay_text_box));
		}
		
		dialog.show();
		dialog.setOnDismissListener(this);
		passwordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String new_p = passwordField.getText().toString();
				String con_p = confirmField.getText().toString();
				
				String alerMessage = "";

				// The checks run in order and the first one that fails sets the toast text; every
				// path sets a message, so a toast always appears.
				if(new_p.equals("") && con_p.equals("")) {
					alerMessage  = "To Proceed, fill all fields.";
				}
				else if(new_p.equals("")) {
					alerMessage  = "To Proceed, provide new password and conform.";
				} else if(!new_p.equals("") && con_p.equals("")) { 
					alerMessage  = "To Proceed, conform password.";
				} else if(!new_p.equals(con_p)) { 
						alerMessage  = "Conform passowrd does not match.";
				}
				else if(new_p.length()<4||new_p.length()>8){
					alerMessage = "Password length must be between 4-8!";
				}
				else if (new_p.equals(con_p)) {
					alerMessage = "Password set!";
					Database.getInstance(getActivity()).updatarchivepass("archivepass", passwordField.getText().toString());
					password = passwordField.getText().toString();
					dialog.dismiss();
					passwordField.setText("");
					confirmField.setText("");
					Intent intent=new Intent(getActivity(),ArchiveHome.class);
					startActivity(intent);
					// Marks the archive as used, so later clicks on rows 0 and 1 open the password
					// prompt or the change-password dialog instead of this one.
					database.setArchiveUsed();
				}
				Toast.makeText(getActivity(), alerMessage  , Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	private void showDialogForChangePassword() {
		// The dialog is local and not stored in the field, but the fragment is still registered as
		// its dismiss listener, so closing it also clears the field.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.pop_change_password);
		dialog.show();
		dialog.setOnDismissListener(this);
		
		final EditText oldpass = (EditText) dialog.findViewById(R.id.oldpass);
		final EditText newpass = (EditText) dialog.findViewById(R.id.newpass);
		final EditText confirmpass = (EditText) dialog.findViewById(R.id.confirmpass);
		Button save = (Button) dialog.findViewById(R.id.setpass);
		LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.popupTitleLayout);
		final LinearLayout popupParent = (LinearLayout) dialog.findViewById(R.id.popupParent);
		
		titleLayout.setBackgroundColor(theme.getColor1());
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = Helper.dpToPix(getActivity(), 320);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
		
		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			popupParent.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));
			oldpass.setTextColor(getResources().getColor(R.color.textColorNight_text_box));
			newpass.setTextColor(getResources().getColor(R.color.textColorNight_text_box));
			confirmpass.setTextColor(getResources().getColor(R.color.textColorNight_text_box));
			save.setTextColor(getResources().getColor(R.color.textColorNight_text_box));
		} else {
			popupParent.setBackgroundColor(getResources().getColor(R.color.rowNormalDay));
			oldpass.setTextColor(getResources().getColor(R.color.textColorDay_text_box));
			newpass.setTextColor(getResources().getColor(R.color.textColorDay_text_box));
			confirmpass.setTextColor(getResources().getColor(R.color.textColorDay_text_box));
			save.setTextColor(getResources().getColor(R.color.textColorDay_text_box));
		}
		
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String old_p = oldpass.getText().toString();
				String new_p = newpass.getText().toString();
				String con_p = confirmpass.getText().toString();
				
				// Checks run in order and the first match sets the toast text. A wrong old
				// password is reported before any problem with the new or confirm fields.
				String alerMessage = "";

				// fresh entry
				if (old_p.equals("") && new_p.equals("") && con_p.equals("")) {
					alerMessage = "To Proceed, fill all fields.";
				} else if (old_p.equals("") && !new_p.equals("") && !con_p.equals("")){
					alerMessage = "To Proceed, provide old password.";
				}
				else if(!old_p.equals("") && !old_p.equals(password)) {
					alerMessage = "Provided old password is not correct.";					
				}
				else if (!old_p.equals("") && new_p.equals("")) {
					alerMessage = "To Proceed, provide new password and conform.";
				} else if ((!old_p.equals("")) && !new_p.equals("")
						&& con_p.equals("")) {
					alerMessage = "To Proceed, conform password.";
				} else if (!old_p.equals("") && !new_p.equals(con_p)) {						
					alerMessage = "Conform passowrd does not match.";
				} else if (new_p.length() < 4 || new_p.length() > 8) {
					alerMessage = "Password length must be between 4-8!";
				} else if (new_p.equals(old_p)){
					alerMessage = "Provided Old and new passwords are same.";
				} else if (old_p.equals(password) && con_p.equals(new_p)) {
					Database.getInstance(getActivity()).updatarchivepass("archivepass", new_p);
					password = new_p;
					alerMessage = "Password updated!";
					dialog.dismiss();
					oldpass.setText("");
					newpass.setText("");
					confirmpass.setText("");
				}
				Toast.makeText(getActivity(), alerMessage, Toast.LENGTH_LONG)
						.show();
			}
		});
		
		
	}

	/**
	 * To generate MD5 Hash code
	 */
	public String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			// The string is hashed from getBytes(), which uses the platform's default charset.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			// Each byte is masked to 0 to 255 and written with toHexString, which adds no leading
			// zero. For example, a byte of 0x0A becomes "a", so the result can be shorter than 32
			// characters.
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when MD5 is not available; an empty string is returned instead of a hash.
		return "";
	}

	/**
	 * Called for every dialog that registered the fragment. It forgets the open dialog and resets
	 * the option to NONE so that no stale dialog state remains.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		this.dialog = null;
		selectedDialogOption = NONE;
	}
}
