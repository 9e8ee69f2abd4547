/*
 * Keeps one process-wide map from trimmed phone number to ContactEntity, built once by
 * getInstance. If the session says contacts were saved and the app's Database has rows, the map is
 * built from that table. Otherwise it is read from the system contacts provider, each row is also
 * written to the Database, and the session is marked so later builds take the local path.
 * Database.markFavoriteContacts runs after either build. getContact answers from the map when it
 * exists; otherwise it queries the provider for one number.
 */
package com.lanmenex.yelo.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.lanmenex.yelo.model.ContactEntity;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

public class ContactHash {
    /**
     * Static, so each constructor call replaces it.
     */
    private static Context context;
    /**
     * Reassigned on every getInstance and getContact call, including calls that reuse the cached
     * map.
     */
    private static Database database;
    /**
     * Null until the first getInstance build. Every later call returns this same object.
     */
    private static ContactHash contacts = null;
    /**
     * Each build loop keeps the first contact seen for a trimmed number.
     */
    private LinkedHashMap<String, ContactEntity> hash;

    public ContactHash(Context context) {
        ContactHash.context = context;
        hash = new LinkedHashMap<String, ContactEntity>();
    }

    public static ContactHash getInstance(Context context) {
        database = Database.getInstance(context);

        if (contacts == null) {

            SessionManager session = SessionManager.getInstance(context);

            // moveToFirst must run before the check below. The do-while then starts on the first
            // row, which exists only because the count is non-zero.
            Cursor phonesLocal = database.getAllContacts();

            phonesLocal.moveToFirst();
            // Both conditions are required. A saved flag with an empty table falls through to the
            // provider path, which fills the table again.
            if (session.isContactsSaved() && phonesLocal.getCount() != 0) {

                contacts = new ContactHash(context);

                Log.v("ContactHash", "Yelo Contact Database");

                int name_column = phonesLocal.getColumnIndex("CONTACT_NAME");
                int number_column = phonesLocal.getColumnIndex("CONTACT_COMPLETE_NUMBER");
                int image_uri_column = phonesLocal.getColumnIndex("IMAGE_URI");
                int image_type_column = phonesLocal.getColumnIndex("IMAGE_TYPE");

                do {
                    ContactEntity contact;
                    Bitmap bitmap = null;

                    String name = phonesLocal.getString(name_column);
                    String phoneNumber = phonesLocal.getString(number_column);
                    String imageUri = phonesLocal.getString(image_uri_column);
                    int imageUriType = phonesLocal.getInt(image_type_column);

                    String trimmedNumber = Helper.getTrimmedNumber(phoneNumber);

                    contact = new ContactEntity();
                    contact.setName(name);
                    contact.setNumber(phoneNumber);
                    if (imageUri != null) {

                        try {
                            // For system images, the stored URI is opened through the content
                            // resolver. For other types, the image is loaded from app storage by
                            // trimmed number, and bitmapUri is left unset.
                            if (imageUriType == Database.CONTACT_IMAGE_SYSTEM) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inSampleSize 4 divides each side by 4, so a 480x480 photo
                                // decodes at 120x120.
                                options.inSampleSize = 4;
                                BufferedInputStream in = new BufferedInputStream(context.getContentResolver().openInputStream(Uri
                                        .parse(imageUri)));
                                bitmap = BitmapFactory.decodeStream(in, null, options);
                                in.close();
                                contact.setBitmapUri(imageUri);
                            } else {
                                Log.v("ContactHash", "LOCAL IMAGE");
                                bitmap = FileIO.getScaledImageFromStorage(context, trimmedNumber);
                            }
                            if (bitmap != null) {
                                // Images narrower than Helper.dpToPix(context, 120) are stretched
                                // to that square size. Wider ones are kept as decoded.
                                int res = Helper.dpToPix(context, 120);
                                if (bitmap.getWidth() < res) {
                                    bitmap = Bitmap.createScaledBitmap(bitmap, res, res, true);
                                }
                                contact.setbitmap(bitmap);
                            }
                        } catch (FileNotFoundException e1) {
                        } catch (IOException e) {
                        }
                    }
                    // Duplicate trimmed numbers keep the first row in cursor order. Later rows are
                    // dropped.
                    if (contacts.getHash().containsKey(trimmedNumber)) {
                    } else {
                        contacts.getHash().put(trimmedNumber, contact);
                    }
                }while (phonesLocal.moveToNext());
                phonesLocal.close();
            } else {
                // The local cursor is closed before the method switches to the provider.
                phonesLocal.close();

                String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};

                contacts = new ContactHash(context);
                Cursor phones = null;

                // Rows are sorted by display name, so when two entries share a trimmed number, the
                // name that sorts first is kept.
                phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                // An empty provider adds nothing to the map, but the cursor is still closed and
                // the session is still marked as saved.
                if (phones.moveToFirst()) {
                    int name_column = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    int number_column = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int image_uri_column = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);

                    do {

                        ContactEntity contact;

                        String name = phones.getString(name_column);
                        String phoneNumber = phones.getString(number_column);
                        Helper.getTrimmedNumber(phoneNumber);
                        String image_uri = phones.getString(image_uri_column);

                        Bitmap bitmap = null;

                        contact = new ContactEntity();
                        contact.setName(name);
                        contact.setNumber(phoneNumber);
                        if (image_uri != null) {
                            Uri photoUri = Uri.parse(image_uri);
                            // Any failure while decoding or resizing, including OutOfMemoryError,
                            // leaves the contact without a bitmap. The contact is still added to
                            // the map.
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 4;
                                BufferedInputStream in = new java.io.BufferedInputStream(context.getContentResolver().openInputStream(photoUri));
                                bitmap = BitmapFactory.decodeStream(in, null, options);
                                in.close();
                                // Uses the same rule as the local path: images narrower than 120
                                // dp in pixels are stretched to that square.
                                int res = Helper.dpToPix(context, 120);
                                if (bitmap.getWidth() < res) {
                                    bitmap = Bitmap.createScaledBitmap(bitmap, res, res, true);
                                }
                                contact.setbitmap(bitmap);
                            } catch (FileNotFoundException e1) {
                            } catch (OutOfMemoryError e2) {
                            } catch (Exception e3) {
                            }
                        }

                        String trimmedNumber = Helper.getTrimmedNumber(phoneNumber);

                        if (!contacts.getHash().containsKey(trimmedNumber)) {
                            contacts.getHash().put(trimmedNumber, contact);
                            Log.d("ContactHash", trimmedNumber + ": " + name);
                        }

                        // updateContact runs only when the row exists and a bitmap was decoded. In
                        // every other case addContact is called.
                        if (database.isContactExists(trimmedNumber) && bitmap != null) {
                            database.updateContact(name, trimmedNumber, phoneNumber, image_uri, Database.CONTACT_IMAGE_SYSTEM);
                        } else {
                            database.addContact(name, trimmedNumber, phoneNumber, image_uri, Database.CONTACT_IMAGE_SYSTEM);
                        }
                    } while (phones.moveToNext());
                }
                phones.close();
                // Marks contacts as saved so the next process start builds from the Database.
                session.setContactsSaved();
            }

            database.markFavoriteContacts();

        }

        // Returns the cached map once built. The context of later calls affects only database.
        return contacts;
    }

    /**
     * Unlike the build loops, this overwrites any existing entry for the number.
     */
    public void addToHash(String trimmedNumber, ContactEntity contact) {
        hash.put(trimmedNumber, contact);
    }

    public LinkedHashMap<String, ContactEntity> getHash() {
        return hash;
    }


	/* look for the contact by the number */

    public static ContactEntity getContact(Context context, String trimmedNumber) {
        ContactEntity contact = null;
        database = Database.getInstance(context);

        // Once the map exists, only the map is used, and a miss returns null without querying the
        // provider.
        if (contacts != null) {
            contact = contacts.getHash().get(trimmedNumber);
        } else {
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
            Cursor phones = null;
            String selection = "";
            String[] selectionArgs;

            // Numbers shorter than 10 characters must match NUMBER exactly. Longer ones match any
            // stored number that ends with them, so "1234567890" matches "+11234567890".
            if (trimmedNumber.length() < 10) {
                selection = ContactsContract.CommonDataKinds.Phone.NUMBER + "=?";
                selectionArgs = new String[]{trimmedNumber};
            } else {
                selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?";
                selectionArgs = new String[]{"%" + trimmedNumber};
            }

            phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            // Only the first match in display-name order is used.
            if (phones.moveToFirst()) {
                int name_column = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int number_column = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int image_uri_column = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
                String name = phones.getString(name_column);
                String phoneNumber = phones.getString(number_column);
                Helper.getTrimmedNumber(phoneNumber);
                String image_uri = phones.getString(image_uri_column);

                contact = new ContactEntity();
                contact.setName(name);
                contact.setNumber(phoneNumber);
                if (image_uri != null) {

                    try {
                        Uri photoUri = Uri.parse(image_uri);
                        // Decodes the photo at full size through MediaStore, with none of the
                        // sampling or resizing used when the map is built.
                        contact.setbitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri));
                    } catch (FileNotFoundException e1) {
                    } catch (IOException e) {
                    }
                }

            } else {
                // With no provider match, this builds or fetches the whole map and looks up the
                // number. It also sets contacts, so later getContact calls read from the map.
                contact = ContactHash.getInstance(context).getHash().get(trimmedNumber);
            }
            phones.close();
        }

        return contact;
    }

    /**
     * Decodes the image at full resolution. Returns null when the stream cannot be opened.
     */
    public static Bitmap getContactBitmapFromURI(Context context, Uri uri) {
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
        }
        if (input == null) {
            return null;
        }
        // decodeStream returns null when the data cannot be decoded, so callers can get null here
        // too.
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        try {
            input.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

}
