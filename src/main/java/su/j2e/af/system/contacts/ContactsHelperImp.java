/*
 * Runs contact queries through the ContentResolver and turns cursor rows into ContactInfo objects
 * that keep this instance as their provider of extra details. Every list query goes through
 * queryUniqueContacts, which keeps only the first row for each lookup key. Numbers, emails,
 * addresses, websites, notes, organizations and photos are queried per contact id when asked for.
 * Numbers pass through a bounded cache and photos through a byte-sized LRU. Change listeners share
 * one content observer, which stays registered only while at least one listener is attached.
 */
package su.j2e.af.system.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.database.DatabaseUtilsCompat;
import android.support.v4.graphics.BitmapCompat;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import su.j2e.af.function.BaseVoidSource;
import su.j2e.af.function.Function;
import su.j2e.af.function.VoidSource;
import su.j2e.af.system.contacts.ContactInfo.Number;
import su.j2e.af.system.contacts.ContactInfo.Organization;
import su.j2e.af.utils.Cache;
import su.j2e.af.utils.CacheUtils;
import su.j2e.af.utils.ExprUtils;

public class ContactsHelperImp implements
        ContactsHelper,
        ContactInfo.ExtInfoProvider {

    /**
     * createContactInfo reads these columns by position, so their order must match the PROJ_I_*
     * indices below.
     */
    private static final String[] PROJ = {
            Contacts._ID,
            Contacts.LOOKUP_KEY,
            Contacts.DISPLAY_NAME,
            Contacts.HAS_PHONE_NUMBER,
            Contacts.STARRED,
            Contacts.LAST_TIME_CONTACTED
    };

    private static final int PROJ_I_CONTACT_ID = 0;
    private static final int PROJ_I_LOOKUP_KEY = 1;
    private static final int PROJ_I_DISPLAY_NAME = 2;
    private static final int PROJ_I_HAS_NUMBER = 3;
    private static final int PROJ_I_STARRED = 4;
    private static final int PROJ_I_LAST_CONTACTED = 5;

    /**
     * The first six columns match PROJ in order, so createContactInfo can read Data rows with the
     * same indices. CONTACT_ID takes index 0 because a Data row's _ID is the data row id. The
     * trailing Data._ID is not read there.
     */
    private static final String[] PROJ_DATA = {
            Data.CONTACT_ID,
            Contacts.LOOKUP_KEY,
            Contacts.DISPLAY_NAME,
            Contacts.HAS_PHONE_NUMBER,
            Contacts.STARRED,
            Contacts.LAST_TIME_CONTACTED,
            Data._ID
    };

    /**
     * Index 0 has no index constant and is not read by loadNumbersInternal.
     */
    private static final String[] PROJ_NUMBER = {
            Phone._ID,
            Phone.NUMBER,
            Phone.TYPE,
            Phone.LABEL
    };

    private final static int PROJ_NUMBER_I_NUMBER = 1;
    private final static int PROJ_NUMBER_I_TYPE = 2;
    private final static int PROJ_NUMBER_I_LABEL = 3;

    /**
     * Cached for contacts that have no decodable photo, so later calls skip reopening the photo
     * stream. getContactPhoto turns it back into null. Its 1x1 ALPHA_8 allocation adds almost
     * nothing to the LRU byte budget.
     */
    private static final Bitmap NULL_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    private final LruCache<Long, Bitmap> mIdToBitmapLru;
    private final Cache<Long, List<Number>> mIdToNumbersCache;

    private final ContentResolver mContentRes;
    private final Resources mResources;

    /**
     * The observer is attached lazily: the first consumer registers it, and removing the last
     * consumer unregisters it.
     */
    private final BaseVoidSource mDataChangedSrc = new BaseVoidSource() {
        @Override
        public boolean add(Runnable runnable) {
            // Emptiness is checked before super.add, so registration happens on the change from no
            // consumers to one.
            if (mConsumers.isEmpty()) {
                mContentRes.registerContentObserver(Contacts.CONTENT_URI, true, mHelperContactObserver);
            }
            return super.add(runnable);
        }

        @Override
        public boolean remove(Runnable item) {
            boolean removed = super.remove(item);
            // Only a removal that succeeds and empties the set detaches the observer. Removing an
            // unknown runnable leaves it attached for the remaining listeners.
            if (removed && mConsumers.isEmpty()) {
                mContentRes.unregisterContentObserver(mHelperContactObserver);
            }
            return removed;
        }
    };

    /**
     * With a null Handler, change callbacks are not posted to a Looper, so consumers run on
     * whichever thread delivers the notification.
     */
    private ContentObserver mHelperContactObserver = new ContentObserver(null) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // selfChange is ignored; every change under Contacts.CONTENT_URI, including
            // descendants, runs every consumer.
            mDataChangedSrc.acceptAll();
        }
    };

    public ContactsHelperImp(Context context) {
        mContentRes = context.getContentResolver();
        mResources = context.getResources();
        // The budget is one tenth of what CacheUtils reports as available memory, measured in
        // bytes.
        mIdToBitmapLru = new LruCache<Long, Bitmap>(
                CacheUtils.getAvailableMemoryBytes(context) / 10) {
            @Override
            protected int sizeOf(Long key, Bitmap value) {
                // Without this override LruCache counts each entry as 1, and the byte budget would
                // act as an entry count.
                return BitmapCompat.getAllocationByteCount(value);
            }
        };
        // Phone numbers are loaded per contact id on first use; at most 200 contacts stay cached.
        mIdToNumbersCache = CacheUtils.getCache(new Function<Long, List<Number>>() {
            @Override
            public List<Number> apply(Long contactId) {
                return loadNumbersInternal(contactId);
            }
        }, 200);
    }

    @Override
    public VoidSource getDataChangedSrc() {
        return mDataChangedSrc;
    }

    @Override
    @NonNull
    public List<ContactInfo> getAllContacts(String customSel, String[] selArgs, String sortOrder) {
        return queryUniqueContacts(Contacts.CONTENT_URI, PROJ, customSel, selArgs, sortOrder);
    }

    @Override
    @NonNull
    public List<ContactInfo> filterContactsByName(String filter, String customSel, String[] selArgs, String sortOrder) {
        // A null or empty filter gives the same result as getAllContacts with the same selection
        // and sort.
        if (TextUtils.isEmpty(filter)) {
            return getAllContacts(customSel, selArgs, sortOrder);
        }
        // Uri.encode keeps spaces or slashes in the filter inside a single path segment.
        return queryUniqueContacts(Uri.withAppendedPath(
                Contacts.CONTENT_FILTER_URI, Uri.encode(filter)),
                PROJ, customSel, selArgs, sortOrder);
    }

    @Override
    @NonNull
    public List<ContactInfo> getContactsByName(String name) {
        // The filter URI may return broader matches, such as "Anna" for "Ann". The selection then
        // keeps only contacts whose display name equals the argument exactly.
        return filterContactsByName(name, Contacts.DISPLAY_NAME + " = ?", new String[]{name}, null);
    }

    @Override
    @NonNull
    public List<ContactInfo> filterContacts(String filter, String customSel, String[] selArgs, String sortOrder) {
        // This matches DATA1 of any data row, so phone numbers, emails and names all count.
        // sqlEscapeString quotes the pattern and doubles inner quotes, e.g. O'Neil becomes
        // '%O''Neil%'. Any % or _ inside the filter still acts as a LIKE wildcard.
        String utilWhere = Data.DATA1 + " like " +
                DatabaseUtils.sqlEscapeString("%" + filter + "%");
        // One contact can match through several data rows; queryUniqueContacts collapses them into
        // one entry. concatenateWhere joins the two clauses with AND.
        return queryUniqueContacts(Data.CONTENT_URI, PROJ_DATA,
                DatabaseUtilsCompat.concatenateWhere(utilWhere, customSel), selArgs, sortOrder);
    }

    @Override
    @NonNull
    public List<ContactInfo> getContactsByNumber(String number) {
        return queryUniqueContacts(Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                PROJ, null, null, null);
    }

    @NonNull
    private List<ContactInfo> queryUniqueContacts(Uri uri, String[] proj, String customSel, String[] selArgs, String sortOrder) {
        // A null cursor yields an empty list. Only the first row per lookup key is kept, so the
        // cursor's sort order survives. For example, three Data rows with key k1 give one
        // ContactInfo.
        Cursor c = mContentRes.query(uri, proj, customSel, selArgs, sortOrder);
        if (c != null) {
            // The row count is an upper bound on distinct contacts, so both collections are sized
            // once.
            Set<String> lookupKeys = new HashSet<>(c.getCount());
            List<ContactInfo> distinctContacts = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                ContactInfo contact = createContactInfo(c);
                if (lookupKeys.add(contact.lookupKey)) {
                    distinctContacts.add(contact);
                }
            }
            c.close();
            return distinctContacts;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public ContactInfo getContactByUri(Uri uri) {
        // The URI must return the PROJ columns in order. Only the first row is used; with no
        // cursor or no rows the result is null.
        Cursor c = mContentRes.query(uri, PROJ, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                ContactInfo contact = createContactInfo(c);
                c.close();
                return contact;
            }
            c.close();
        }
        return null;
    }

    @Override
    @NonNull
    public List<Number> getNumbers(ContactInfo contact) {
        // The first request for a contact id loads its numbers through loadNumbersInternal; later
        // requests are served from the cache while the entry stays in it.
        return mIdToNumbersCache.get(contact.id);
    }

    private List<Number> loadNumbersInternal(long contactId) {
        // The id is a long, so it is put straight into the selection text instead of being bound
        // as an argument.
        Cursor c = mContentRes.query(Phone.CONTENT_URI, PROJ_NUMBER,
                Phone.CONTACT_ID + " = " + contactId, null, null);
        if (c != null) {
            Set<String> added = new HashSet<>();
            List<Number> res = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                // Duplicates are found after ContactUtils.normalizeNumber. Two rows whose numbers
                // normalize to the same string give one entry, labelled by the first row's type.
                String num = ContactUtils.normalizeNumber(c.getString(PROJ_NUMBER_I_NUMBER));
                if (added.add(num)) {
                    // getTypeLabel uses the row's custom label for TYPE_CUSTOM. Otherwise it uses
                    // the localized name of the type from resources.
                    res.add(new Number(num, Phone.getTypeLabel(
                            mResources, c.getInt(PROJ_NUMBER_I_TYPE), c.getString(PROJ_NUMBER_I_LABEL)).toString()));
                }
            }
            c.close();
            return res;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    @NonNull
    public List<String> getEmails(ContactInfo contact) {
        // Email.CONTENT_URI already returns only email rows, so no MIME type condition is needed.
        return getNoEmptyRowsList(Email.CONTENT_URI,
                Email.CONTACT_ID + " = " + contact.id, Email.DATA1);
    }

    @Override
    @NonNull
    public List<String> getAddresses(ContactInfo contact) {
        return getNoEmptyRowsList(StructuredPostal.CONTENT_URI,
                StructuredPostal.CONTACT_ID + " = " + contact.id, StructuredPostal.DATA1);
    }

    @Override
    @NonNull
    public List<String> getWebsites(ContactInfo contact) {
        // The generic Data URI holds every kind of row, so the MIME type condition limits it to
        // websites. getNotes does the same for notes.
        return getNoEmptyRowsList(Data.CONTENT_URI,
                Data.CONTACT_ID + " = " + contact.id + " and " +
                        Data.MIMETYPE + " = '" + Website.CONTENT_ITEM_TYPE + "'",
                Data.DATA1);
    }

    @Override
    @NonNull
    public List<String> getNotes(ContactInfo contact) {
        return getNoEmptyRowsList(Data.CONTENT_URI,
                Data.CONTACT_ID + " = " + contact.id + " and " +
                        Data.MIMETYPE + " = '" + Note.CONTENT_ITEM_TYPE + "'",
                Data.DATA1);
    }


    @Override
    @NonNull
    public List<Organization> getOrganizations(ContactInfo contact) {
        // A null projection reads all columns, and each value is looked up by name. Unlike
        // getNoEmptyRowsList, rows with null or blank values are kept.
        Cursor c = mContentRes.query(Data.CONTENT_URI,
                null,
                Data.CONTACT_ID + " = " + contact.id + " and " +
                        Data.MIMETYPE + " = '" + CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'",
                null,
                null);

        if (c != null) {
            List<Organization> res = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                Organization organization = new Organization();
                // Organization.DATA is the company column and TITLE is the job title.
                organization.setName(c.getString(c.getColumnIndex(CommonDataKinds.Organization.DATA)));
                organization.setPosition(c.getString(c.getColumnIndex(CommonDataKinds.Organization.TITLE)));
                res.add(organization);
            }
            c.close();
            return res;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    @Nullable
    public Bitmap getContactPhoto(ContactInfo contact) {
        // A hit may be the NULL_BITMAP sentinel, meaning an earlier lookup found no usable photo.
        Bitmap bitmap = mIdToBitmapLru.get(contact.id);
        if (bitmap == null) {
            // This returns null when the contact has no photo.
            InputStream is = Contacts.openContactPhotoInputStream(mContentRes, contact.getLookupUri());
            if (is != null) {
                // decodeStream returns null for data it cannot decode. Both this case and a
                // missing stream are cached as the sentinel, so later calls return null without
                // querying again.
                bitmap = BitmapFactory.decodeStream(is);
                try {
                    is.close();
                } catch (IOException ignored) {
                    // The photo is already decoded, so a failed close loses nothing.
                }
            }
            mIdToBitmapLru.put(contact.id, ExprUtils.ifNotNull(bitmap, NULL_BITMAP));
        }

        // This is a reference comparison; only the shared sentinel object is turned into null.
        return bitmap != NULL_BITMAP ? bitmap : null;
    }

    private List<String> getNoEmptyRowsList(Uri uri, String select, String column) {
        // Values that are null or only whitespace are skipped, e.g. "  " is dropped while " a " is
        // kept untrimmed.
        Cursor c = mContentRes.query(uri, null, select, null, null);
        if (c != null) {
            List<String> res = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                String row = c.getString(c.getColumnIndex(column));
                if (row != null && TextUtils.getTrimmedLength(row) > 0) {
                    res.add(row);
                }
            }
            c.close();
            return res;
        } else {
            return Collections.emptyList();
        }
    }

    private ContactInfo createContactInfo(Cursor cursor) {
        // The cursor must use PROJ or PROJ_DATA column order. Integer flags become true when
        // greater than 0. Passing this lets each ContactInfo fetch its extra details back through
        // the methods above.
        return new ContactInfo(cursor.getLong(PROJ_I_CONTACT_ID), cursor.getString(PROJ_I_LOOKUP_KEY),
                cursor.getString(PROJ_I_DISPLAY_NAME), cursor.getInt(PROJ_I_HAS_NUMBER) > 0,
                cursor.getInt(PROJ_I_STARRED) > 0, cursor.getLong(PROJ_I_LAST_CONTACTED), this);
    }
}
