/*
 * Seeds three contacts through the ContentResolver, then calls each ContactsHelper query against
 * them and prints the results, ending with an insert that fires the change consumer. The static
 * helpers write rows the way an app would: a raw contact insert yields the id that keys every
 * later data row. ContactsHelperImpTest reuses addContacts and the other helpers as its fixture,
 * so changing the seeded rows changes what those tests expect.
 */
package su.j2e.af.system.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * How an app uses ContactsHelper. Robolectric is the host and the stand-in in stubs/ is the
 * contacts provider; run it with: mvn -B -q test -Dtest=ContactsExample
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsExample {

    @Test
    public void run() {
        // Must come before addContacts, because until the provider class is registered under the
        // contacts authority the resolver has nowhere to send the inserts and queries below.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        long[] ids = addContacts(resolver);

        ContactsHelper helper = new ContactsHelperImp(context);
        // Going by ContactsHelperImpTest, the first consumer makes the helper observe
        // Contacts.CONTENT_URI, and each later insert through the resolver runs every consumer.
        helper.getDataChangedSrc().add(new Runnable() {
            @Override
            public void run() {
                System.out.println("consumer: the contacts changed");
            }
        });
        // Null selection and arguments add no filter, and sorting by display name puts Anna Smith
        // first, which all.get(0) below relies on.
        List<ContactInfo> all = helper.getAllContacts(null, null, ContactsContract.Contacts.DISPLAY_NAME);
        System.out.println("all contacts: " + names(all));
        System.out.println("name filter 'an': " + names(helper.filterContactsByName("an", null, null, null)));
        System.out.println("exact name 'Dan Brown': " + names(helper.getContactsByName("Dan Brown")));
        System.out.println("data filter 'mail.org': " + names(helper.filterContacts("mail.org", null, null, null)));
        // Once normalized, this equals both of Anna's stored numbers, which normalize to
        // +15551234567, so only she is found.
        System.out.println("number '+1 555 123 4567': " + names(helper.getContactsByNumber("+1 555 123 4567")));
        System.out.println("by lookup URI: " + helper.getContactByUri(all.get(0).getLookupUri()).displayName);
        for (ContactInfo contact : all) {
            System.out.println(contact.displayName + ":");
            // Per ContactsHelperImpTest, Anna's two stored formats of one number come back as a
            // single entry, +15551234567 labelled Mobile, and Dan has none.
            for (ContactInfo.Number number : contact.getNumbers()) {
                System.out.println("  number " + number.number + " (" + number.typeLabel + ")");
            }
            System.out.println("  emails " + contact.getEmails() + ", addresses " + contact.getAddresses()
                    + ", websites " + contact.getWebsites() + ", notes " + contact.getNotes());
            for (ContactInfo.Organization organization : contact.getOrganizations()) {
                System.out.println("  works at " + organization.getName() + " as " + organization.getPosition());
            }
            // Anna's photo was stored as a 48 by 32 PNG and prints as 48x32. Bob and Dan have no
            // photo row and print none.
            Bitmap photo = contact.getContactPhoto();
            System.out.println("  photo " + (photo == null ? "none" : photo.getWidth() + "x" + photo.getHeight()));
        }
        // Runs after every read, so the consumer's message prints once, after the listing, for
        // this note added to Bob.
        addData(resolver, ids[1], Note.CONTENT_ITEM_TYPE, "Met at the fair");
    }

    /**
     * Anna Smith, Bob Anders and Dan Brown, in that order; the tests start from them too.
     */
    static long[] addContacts(ContentResolver resolver) {
        long anna = addContact(resolver, "Anna Smith", 1);
        // Two formats of one number with different types. The helper is expected to merge them
        // into one entry.
        addData(resolver, anna, Phone.CONTENT_ITEM_TYPE, "+1 (555) 123-4567", "" + Phone.TYPE_MOBILE);
        addData(resolver, anna, Phone.CONTENT_ITEM_TYPE, "+15551234567", "" + Phone.TYPE_WORK);
        addData(resolver, anna, Email.CONTENT_ITEM_TYPE, "anna@example.com");
        addData(resolver, anna, StructuredPostal.CONTENT_ITEM_TYPE, "1 Main St, Springfield");
        addData(resolver, anna, Website.CONTENT_ITEM_TYPE, "example.com/anna");
        addData(resolver, anna, Note.CONTENT_ITEM_TYPE, "Prefers tea");
        addData(resolver, anna, Organization.CONTENT_ITEM_TYPE, "Acme", null, null, "CEO");
        addPhoto(resolver, anna, 48, 32);
        long bob = addContact(resolver, "Bob Anders", 0);
        addData(resolver, bob, Phone.CONTENT_ITEM_TYPE, "555-9999", "" + Phone.TYPE_HOME);
        addData(resolver, bob, Email.CONTENT_ITEM_TYPE, "bob@mail.org");
        return new long[]{anna, bob, addContact(resolver, "Dan Brown", 0)};
    }

    static List<String> names(List<ContactInfo> contacts) {
        List<String> names = new ArrayList<>();
        for (ContactInfo contact : contacts) {
            names.add(contact.displayName);
        }
        return names;
    }

    /**
     * Adds a contact as an app does, through a raw contact and its name row.
     */
    static long addContact(ContentResolver resolver, String name, int starred) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.STARRED, starred);
        // parseId reads the trailing id segment of the URI that the insert returns. The name row
        // below needs that id as its raw contact id.
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
        addData(resolver, id, StructuredName.CONTENT_ITEM_TYPE, name);
        return id;
    }

    /**
     * Values are positional: ("Acme", null, null, "CEO") fills data1 to data4 and puts null in
     * data2 and data3.
     */
    static void addData(ContentResolver resolver, long rawContactId, String mimeType, String... data) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimeType);
        for (int i = 0; i < data.length; i++) {
            values.put("data" + (i + 1), data[i]);
        }
        resolver.insert(Data.CONTENT_URI, values);
    }

    static void addPhoto(ContentResolver resolver, long rawContactId, int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank ARGB bitmap of the given size, encoded as PNG. The quality argument has no
        // effect on PNG, which is lossless.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        values.put(Photo.PHOTO, png.toByteArray());
        resolver.insert(Data.CONTENT_URI, values);
    }
}
