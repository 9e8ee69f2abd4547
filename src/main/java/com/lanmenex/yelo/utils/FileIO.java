/*
 * Stores SMS thread lists, per-number conversation logs, an error log and pictures as files. Each
 * text record is one comma-separated line, and formateString escapes bodies and snippets so that
 * the two parsers can split on raw commas. Thread lists live in one file for the Archieve
 * directory and one for the Screened directory, and each conversation lives in a file named after
 * its trimmed number, all resolved through getFile on external storage. Updates and deletions
 * first find a record's zero-based line index with a check method, then removeNthLine shifts the
 * later bytes back over that line in place. Pictures saved or loaded through a Context use the
 * app-private directory instead.
 */
package com.lanmenex.yelo.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.model.ThreadEntity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class FileIO {
	/**
	 * getFile joins these names into paths; the thread-list methods pair MessageEntityFile with
	 * ArchieveDirectoy and ScreenedMessageEntityFile with ScreenDirectoy, and treat any other
	 * directory as unknown.
	 */
	public static String MessageEntityFile = "ME";
	public static String ScreenedMessageEntityFile = "ScreenList";
	public static String ArchieveDirectoy = "Archieve";
	public static String ScreenDirectoy = "Screened";
	public static String GeneralDirectoy = "General";
	public static String PictureDirectoy = "Pics";

	private String TAG = this.getClass().getCanonicalName();

	/**
	 * Appends the text and a separator line to ERRORS in the General directory; returns true
	 * unless an IOException is thrown, which can only come from opening the FileWriter, since
	 * PrintWriter records write errors instead of throwing.
	 */
	public static boolean writeErrorToFile(final String ex) {
		FileWriter filewriter;
		BufferedWriter outbuffer;
		PrintWriter out;
		Boolean write_successful = false;
		try {
			File file = getFile("ERRORS", GeneralDirectoy);

			filewriter = new FileWriter(file, true);
			outbuffer = new BufferedWriter(filewriter);
			out = new PrintWriter(outbuffer);
			out.println(ex + "\n" + "*************************************************" + "\n");
			out.close();
			write_successful = true;
		} catch (IOException e) {
			Log.e("ERROR:--", "Could not write file to SDCard" + e.getMessage());

		}
		return write_successful;
	}

	// function writes new message to sdcard
	public static Boolean writeConversationToSD(final ConversationEntity conv, final String number, final String directory) {
		FileWriter filewriter;
		BufferedWriter outbuffer;
		PrintWriter out;
		Boolean write_successful = false;
		try {
			File file = FileIO.getFile(Helper.getTrimmedNumber(number.replaceAll(",", "")), directory);

			filewriter = new FileWriter(file, true);
			outbuffer = new BufferedWriter(filewriter);
			out = new PrintWriter(outbuffer);
			out.println(FileIO.formateString(conv));
			out.close();
			write_successful = true;
		} catch (IOException e) {
			Log.e("ERROR:--", "Could not write file to SDCard" + e.getMessage());

		}
		return write_successful;
	}

	/**
	 * Returns the directory path, not the file path, so callers rebuild the file from fileName
	 * plus ".jpg"; on an exception the stack trace is printed and the same path is still returned.
	 */
	public static String saveBitmapToSorage(final Context context, final Bitmap bitmapImage, final String fileName) {
		final ContextWrapper cw = new ContextWrapper(context);
		final File directory = cw.getDir(PictureDirectoy, Context.MODE_PRIVATE);
		final File myPath = new File(directory, fileName + ".jpg");

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(myPath);
			bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		Log.v("FielIO", "Image URI:" + directory.getAbsolutePath());
		return directory.getAbsolutePath();
	}

	public static String formatPicNameForWallpaper(final String number) {
		// For example "+1 555 0100" becomes "wall_+1-555-0100".
		return "wall_" + number.replaceAll(" ", "-");
	}

	public static String formatPicNameForGroup(final String groupName, final long modifiedTime) {
		// For example "My Group" at time 1700 becomes "grp_1700My_Group"; replace here is literal,
		// not a regex.
		return "grp_" + modifiedTime + groupName.replace(" ", "_");
	}

	/**
	 * Returns null when the file is missing (the exception is swallowed) or when BitmapFactory
	 * cannot decode it.
	 */
	public static Bitmap getImageFromStorage(final Context context, final String filename) {
		Bitmap b = null;
		try {
			final ContextWrapper cw = new ContextWrapper(context);
			final File directory = cw.getDir(PictureDirectoy, Context.MODE_PRIVATE);
			final File f = new File(directory.getAbsolutePath(), filename + ".jpg");
			b = BitmapFactory.decodeStream(new FileInputStream(f));
		} catch (final FileNotFoundException e) {
		}

		return b;
	}

	public static Bitmap getScaledImageFromStorage(final Context context, final String filename) {
		final ContextWrapper cw = new ContextWrapper(context);
		final File directory = cw.getDir(PictureDirectoy, Context.MODE_PRIVATE);
		final File f = new File(directory.getAbsolutePath(), filename + ".jpg");
		Bitmap b = null;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 decodes a quarter of the width and height, one sixteenth of the
		// pixels; the result is null when the file is missing or cannot be decoded.
		options.inSampleSize = 4;
		b = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
		return b;
	}

	//function reads all messages from a particular conversation
	public static ArrayList<ConversationEntity> readConverstaionFromSD(final String number, final String directory) {
		BufferedReader br;

		final File file = FileIO.getFile(Helper.getTrimmedNumber(number.replaceAll(",", "")), directory);

		ArrayList<ConversationEntity> convs = null;


		try {
			br = new BufferedReader(new FileReader(file));
			convs = new ArrayList<ConversationEntity>();
			String line;

			while ((line = br.readLine()) != null) {
				convs.add(FileIO.getConversationEntity(line));
			}

		} catch (final Exception e) {

		}

		return convs;
	}

	/**
	 * Matches the id against the first field of each line and removes the first match; nothing
	 * happens when no line matches or when removal fails.
	 */
	public static void deleteConversationEntity(final String number, final int id, final String directory) {
		int existedRow;
		final String name = Helper.getTrimmedNumber(number.replaceAll(",", ""));

		existedRow = checkIfConversationEntityExists(name, Integer.toString(id), directory);
		if (existedRow != -1) {
			try {
				FileIO.removeNthLine(name, existedRow, directory);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes only the conversation file; the thread's entry in the thread list stays.
	 */
	public static void deleteCompleteConversation(final String number, final String directory) {
		File file;
		file = FileIO.getFile(Helper.getTrimmedNumber(number.replaceAll(",", "")), directory);
		file.delete();
	}

	/**
	 * Escaping replaces % first, so the % signs added by later steps are not escaped again; for
	 * example "50%, ok" becomes "50%p%c%%ok". Types other than the two handled give "".
	 */
	public static String formateString(final Object entity) {
		String ens = "";

		if (entity instanceof ConversationEntity) {
			final ConversationEntity ce = (ConversationEntity) entity;
			ens = ce.getId() +
					"," + ce.getType() +
					"," + ce.getDate() +
					"," + ce.getBody().replaceAll("%", "%p").replaceAll(" ", "%%").replaceAll("\n", "%n").replaceAll(",", "%c") +
					"," + ce.getRead();

		} else if (entity instanceof ThreadEntity) {
			final ThreadEntity me = (ThreadEntity) entity;
			Log.v("mesStr", me.getThread_id() +
					"," + me.getDate() +
					"," + me.getIsRead() +
					"," + me.getSnippet().replaceAll("%", "%p").replaceAll(" ", "%%").replaceAll("\n", "%n").replaceAll(",", "%c") +
					"," + me.getMessageCount() +
					"," + me.getSenderAddress() +
					"," + me.getUserFullName());
			ens = me.getThread_id() +
					"," + me.getDate() +
					"," + me.getIsRead() +
					"," + me.getSnippet().replaceAll("%", "%p").replaceAll(" ", "%%").replaceAll("\n", "%n").replaceAll(",", "%c") +
					"," + me.getMessageCount() +
					"," + me.getSenderAddress().replace(",", "") +
					"," + me.getUserFullName();
		}
		return ens;
	}

	public static ConversationEntity getConversationEntity(final String mesStr) {
		// Needs exactly the five fields written by formateString; a malformed line throws
		// NumberFormatException or ArrayIndexOutOfBoundsException. Unescaping "50%p%c%%ok" yields
		// "50%p%c ok", then "50%p, ok", then "50%, ok".
		final String[] chunks = mesStr.split(",");
		final ConversationEntity entity = new ConversationEntity(Integer.parseInt(chunks[0]),
				Integer.parseInt(chunks[1]),
				Long.parseLong(chunks[2]),
				chunks[3].replaceAll("%%", " ").replaceAll("%n", "\n").replaceAll("%c", ",").replaceAll("%p", "%"),
				Integer.parseInt(chunks[4]));
		return entity;
	}

	/**
	 * toRemove is a zero-based line index; RandomAccessFile.readLine treats \n, \r and \r\n as
	 * line ends. If the index is past the last line, writePos equals readPos equals the length,
	 * and the file is left unchanged.
	 */
	public static void removeNthLine(final String fileName, final int toRemove, final String directory) throws IOException {
		final File file = FileIO.getFile(fileName, directory);
		final RandomAccessFile raf = new RandomAccessFile(file.getAbsolutePath(), "rw");

		// Leading edge
		for (int i = 0; i < toRemove; i++)
			raf.readLine(); // <-- indicates number of lines to skip
		// Start of the line to remove, where the following bytes will be written.
		long writePos = raf.getFilePointer();
		raf.readLine();
		// Start of the next line, where copying begins.
		long readPos = raf.getFilePointer();

		// Shift remainder
		final byte[] buf = new byte[1024];
		int n;
		// Copies forward in blocks of up to 1024 bytes, seeking back to readPos after each write.
		// For "a\nbb\nc\n" with toRemove 1, writePos is 2 and readPos is 5, so "c\n" moves to
		// offset 2.
		while (-1 != (n = raf.read(buf))) {
			raf.seek(writePos);
			raf.write(buf, 0, n);
			readPos += n;
			writePos += n;
			raf.seek(readPos);
		}
		// Truncates the now-duplicated tail; in the example the length becomes 4, leaving
		// "a\nc\n".
		raf.setLength(writePos);
		raf.close();
	}

	/**
	 * Writes the thread to the entity file of the given directory, replacing an existing
	 * entry for the same sender.
	 *
	 * @return true on success, false on a write error, null for an unknown directory
	 */
	public static Boolean writeMessageEntityToSD(final ThreadEntity me, final String directory) {

		FileWriter filewriter;
		BufferedWriter outbuffer;
		PrintWriter out;
		Boolean write_successful = false;
		Log.v("FileIO", "write \"" + me.getSenderAddress() + "\" to ME");
		try {

			final int existedRow;
			// An entry with the same trimmed sender is removed before appending, so rewriting a
			// thread moves it to the end instead of duplicating it; for an unknown directory the
			// check returns -1, and the null comes from the next branch.
			if ((existedRow = checkIfMessageEntityExists(me, directory)) != -1) {
				if (directory.equals(ArchieveDirectoy))
					FileIO.removeNthLine(MessageEntityFile, existedRow, directory);
				else if (directory.equals(ScreenDirectoy))
					FileIO.removeNthLine(ScreenedMessageEntityFile, existedRow, directory);
				else
					return null;
			}

			File file;
			if (directory.equals(ArchieveDirectoy))
				file = FileIO.getFile(MessageEntityFile, directory);
			else if (directory.equals(ScreenDirectoy))
				file = FileIO.getFile(ScreenedMessageEntityFile, directory);
			else
				return null;
			filewriter = new FileWriter(file, true);
			outbuffer = new BufferedWriter(filewriter);
			out = new PrintWriter(outbuffer);
			out.println(formateString(me));
			out.close();
			write_successful = true;
		} catch (final IOException e) {
			Log.e("ERROR:--", "Could not write file to SDCard" + e.getMessage());

		}// end catch

		return write_successful;
	} // ends writeMessageEntityToSD

	/**
	 * Returns null for an unknown directory; a line that fails to parse is skipped on its own, and
	 * if the file cannot be opened, an empty list is returned.
	 */
	public static ArrayList<ThreadEntity> readMessageEntitiesFromSD(final String directory) {

		BufferedReader br;
		ArrayList<ThreadEntity> MEs;
		File file;

		if (directory.equals(ArchieveDirectoy))
			file = FileIO.getFile(MessageEntityFile, directory);
		else if (directory.equals(ScreenDirectoy))
			file = FileIO.getFile(ScreenedMessageEntityFile, directory);
		else
			return null;


		MEs = new ArrayList<ThreadEntity>();

		try {

			br = new BufferedReader(new FileReader(file));
			String line;

			while ((line = br.readLine()) != null) {
				try {
					MEs.add(getMessageEntity(line));
				} catch (final Exception e) {
				}
			}

		} catch (final IOException e) {
		}
		return MEs;
	}

	public static ThreadEntity getMessageEntity(final String meStr) {
		// The limit of 7 keeps any commas in the last field, the user name, inside chunk 6; a line
		// with fewer than seven fields throws ArrayIndexOutOfBoundsException.
		final String[] chunks = meStr.split(",", 7);
		final ThreadEntity me = new ThreadEntity();

		me
		.setThread_id(chunks[0]);
		me.setDate(Long.parseLong(chunks[1]));
		me.setIsRead(Integer.parseInt(chunks[2]));
		me.setSnippet(chunks[3].replaceAll("%%", " ").replaceAll("%n", "\n")
				.replaceAll("%c", ",").replaceAll("%p", "%"));
		me.setMessageCount(Integer.parseInt(chunks[4]));
		me.setSenderAddress(chunks[5]);
		me.setUserFullName(chunks[6]);

		return me;
	}

	/**
	 * Removes every line whose trimmed sender field matches; for an unknown directory file stays
	 * null, and the resulting exception is swallowed.
	 */
	public static void removeNumber(final String number, final String directory) {
		BufferedReader br;
		File file = null;
		String line = null;
		try {
			if (directory.equals(ArchieveDirectoy))
				file = FileIO.getFile(MessageEntityFile, directory);
			else if (directory.equals(ScreenDirectoy))
				file = FileIO.getFile(ScreenedMessageEntityFile, directory);

			br = new BufferedReader(new FileReader(file));
			int i = 0;
			final String trimmedContact = Helper.getTrimmedNumber(number);
			while ((line = br.readLine()) != null) {
				final String trimmedSavedContact = Helper.getTrimmedNumber(line.split(",")[5]);
				if (trimmedContact.equals(trimmedSavedContact)) {
					if (directory.equals(ArchieveDirectoy))
						FileIO.removeNthLine(MessageEntityFile, i, directory);
					else if (directory.equals(ScreenDirectoy))
						FileIO.removeNthLine(ScreenedMessageEntityFile, i, directory);
				} else
					i++;
			}

		} catch (final Exception e) {
		}
	}

	/**
	 * Returns the zero-based index of the first line whose trimmed sixth field equals the thread's
	 * trimmed sender; returns -1 for an unknown directory, for no match, or for any exception,
	 * including a line with fewer than six fields.
	 */
	private static int checkIfMessageEntityExists(final ThreadEntity me, final String directory) {
		BufferedReader br;
		File file;
		try {
			if (directory.equals(ArchieveDirectoy))
				file = FileIO.getFile(MessageEntityFile, directory);
			else if (directory.equals(ScreenDirectoy))
				file = FileIO.getFile(ScreenedMessageEntityFile, directory);
			else
				return -1;

			br = new BufferedReader(new FileReader(file));
			String line;
			int i = 0;
			while ((line = br.readLine()) != null) {
				final String trimmedSavedContact = Helper.getTrimmedNumber(line.split(",")[5]);
				final String trimmedContact = Helper.getTrimmedNumber(me.getSenderAddress());
				if (trimmedContact.equals(trimmedSavedContact)) {
					return i;
				}
				i++;
			}
		} catch (final Exception e) {

		}
		return -1;
	}

	private static int checkIfConversationEntityExists(final String number, final String id, final String directory) {
		BufferedReader br;
		File file;
		try {
			file = FileIO.getFile(number, directory);
			br = new BufferedReader(new FileReader(file));
			String line;
			int i = 0;
			while ((line = br.readLine()) != null) {
				// Exact string match on the first field: id "12" matches "12,1,..." but not
				// "012,...".
				if (id.equals(line.split(",")[0])) {
					return i;
				}
				i++;
			}
		} catch (final Exception e) {

		}
		return -1;
	}

	/**
	 * Only a found entry can reach the early return, and for an unknown directory the check always
	 * gives -1, so the conversation file is deleted in every directory.
	 */
	public static void deleteCompleteConversation(final ThreadEntity me, final String directory) {
		final String number = me.getSenderAddress();
		File file;
		try {
			final int existedRow;
			if ((existedRow = checkIfMessageEntityExists(me, directory)) != -1) {
				if (directory.equals(ArchieveDirectoy))
					FileIO.removeNthLine(MessageEntityFile, existedRow, directory);
				else if (directory.equals(ScreenDirectoy))
					FileIO.removeNthLine(ScreenedMessageEntityFile, existedRow, directory);
				else
					return;
			}
			file = FileIO.getFile(Helper.getTrimmedNumber(number.replaceAll(",", "")), directory);
			file.delete();
		} catch (final Exception e) {
			Log.e("ERROR:--", "Could not delete file in SDCard\n" + e.getMessage());
		}
	}

	/**
	 * Creates a new image file whose name starts with the given prefix
	 *
	 * @return The created image(.jpg) file.
	 */
	public static File createImageFile(final Context mContext, String imageName) {

		// Create an image file name
		File image = null;

		// For a null or empty prefix the name becomes, for example, "IMG_" + millis + ".jpg"; the
		// file lands under external storage through getFile, not in the private picture directory.
		if (imageName == null || "".equalsIgnoreCase(imageName))
			imageName = "IMG_";

		imageName = imageName + System.currentTimeMillis() + ".jpg";

		image = getFile(imageName, PictureDirectoy);
		// getFile has usually already created the file, so this branch recreates it empty.
		if (image.exists()) {
			image.delete();
			try {
				image.createNewFile();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		return image;

	}

	/**
	 * Path is <external storage>/.Yelo Sms/.<directory>/.<fileName>. The empty file is created
	 * only when storage is writable; otherwise the returned File may not exist, and readers then
	 * get a FileNotFoundException, which the callers catch.
	 */
	private static File getFile(final String fileName, final String directory) {
		File file = null;
		final File sdcard = Environment.getExternalStorageDirectory();
		final File folder = new File(sdcard, ".Yelo Sms/." + directory);
		if (!folder.exists()) {
			folder.mkdirs(); //If there is no folder it will be created.
			Log.v("FileIO", "\"" + folder.getAbsolutePath() + "\" Directory created!");
		}

		file = new File(sdcard, ".Yelo Sms/." + directory + "/." + fileName);
		if (sdcard.canWrite()) {
			if (!file.exists()) {
				try {
					file.createNewFile();
					Log.v("FileIO", "\"" + file.getAbsolutePath() + "\" File created!");
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	public static boolean isSdPresent() {
		final String state = android.os.Environment.getExternalStorageState();

		// A read-only mount also returns false, since only MEDIA_MOUNTED counts as present.
		if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
			return false;
		}
		return true;
	}
}
