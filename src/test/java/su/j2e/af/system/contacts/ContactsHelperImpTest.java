package su.j2e.af.system.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.j2e.af.system.contacts.ContactsExample.addData;
import static su.j2e.af.system.contacts.ContactsExample.names;

@RunWith(RobolectricTestRunner.class)
public class ContactsHelperImpTest {

    private ContentResolver mResolver;
    private ContactsHelperImp mHelper;
    private long mAnna, mBob, mDan;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from exactly these rows.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        mHelper = new ContactsHelperImp(RuntimeEnvironment.getApplication());
        long[] ids = ContactsExample.addContacts(mResolver);
        mAnna = ids[0];
        mBob = ids[1];
        mDan = ids[2];
        // A custom label, and blank rows that the kind lists leave out.
        addData(mResolver, mAnna, Phone.CONTENT_ITEM_TYPE, "555-0000", "" + Phone.TYPE_CUSTOM, "Boat");
        addData(mResolver, mAnna, Email.CONTENT_ITEM_TYPE, "  ");
        addData(mResolver, mAnna, Email.CONTENT_ITEM_TYPE, "smith@example.com");
        // The cast makes a one-element array holding null. A bare null would be passed as the
        // varargs array itself, and addData would throw on data.length.
        addData(mResolver, mAnna, Note.CONTENT_ITEM_TYPE, (String) null);
    }

    /**
     * Builds Contacts.CONTENT_URI plus the id. Contact 999 has no row, and the helper gives null
     * for it.
     */
    private ContactInfo contact(long id) {
        return mHelper.getContactByUri(ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
    }

    @Test
    public void getAllContacts_givesEachContactWithItsColumnsAndAppliesSelectionAndSort() {
        // Descending order gives Dan, Bob, Anna, so Anna is at index 2.
        List<ContactInfo> all = mHelper.getAllContacts(null, null, Contacts.DISPLAY_NAME + " DESC");
        assertEquals(Arrays.asList("Dan Brown", "Bob Anders", "Anna Smith"), names(all));
        ContactInfo anna = all.get(2);
        assertEquals(mAnna, anna.id);
        // Dan (index 0) has only a name row, so he has no number. Bob (index 1) was seeded with
        // starred 0.
        assertTrue(anna.starred && anna.hasNumber && !all.get(0).hasNumber && !all.get(1).starred);
        // The caller's selection and arguments are passed through to the query, leaving only the
        // starred contact.
        assertEquals(Arrays.asList("Anna Smith"),
                names(mHelper.getAllContacts(Contacts.STARRED + " = ?", new String[]{"1"}, null)));
    }

    @Test
    public void filterContactsByName_matchesNamesAndGivesAllForEmptyFilter() {
        // "Dan Brown" contains "an" but not at the start of a word, so it is left out.
        assertEquals(Arrays.asList("Anna Smith", "Bob Anders"),
                names(mHelper.filterContactsByName("an", null, null, Contacts.DISPLAY_NAME)));
        assertEquals(Arrays.asList("Bob Anders"), names(mHelper.filterContactsByName(
                "an", Contacts.STARRED + " = ?", new String[]{"0"}, null)));
        // An empty or null filter applies no name condition, so all three contacts come back.
        assertEquals(3, mHelper.filterContactsByName("", null, null, null).size());
        assertEquals(3, mHelper.filterContactsByName(null, null, null, null).size());
    }

    @Test
    public void getContactsByName_keepsExactNamesOnly() {
        // "Anna Smithers" would match a prefix filter for "Anna Smith", so this checks that only
        // the exact name is kept.
        ContactsExample.addContact(mResolver, "Anna Smithers", 0);
        assertEquals(Arrays.asList("Anna Smith"), names(mHelper.getContactsByName("Anna Smith")));
    }

    @Test
    public void filterContacts_matchesAnyDataRowOncePerContact() {
        // Anna matches through both emails and her website, yet she is listed once.
        assertEquals(Arrays.asList("Anna Smith"), names(mHelper.filterContacts("example", null, null, null)));
        assertEquals(Arrays.asList("Anna Smith", "Bob Anders"),
                names(mHelper.filterContacts("555", null, null, Contacts.DISPLAY_NAME)));
        // The selection mixes a data-row column with a contact column. Restricting to phone rows
        // of unstarred contacts leaves Bob.
        assertEquals(Arrays.asList("Bob Anders"), names(mHelper.filterContacts(
                "555", Data.MIMETYPE + " = ? AND " + Contacts.STARRED + " = ?",
                new String[]{Phone.CONTENT_ITEM_TYPE, "0"}, null)));
    }

    @Test
    public void getContactsByNumber_findsOwnerInAnyFormat() {
        // The spaced format normalizes to +15551234567 and so matches Anna's rows. "123" is only
        // part of a number and matches none.
        assertEquals(Arrays.asList("Anna Smith"), names(mHelper.getContactsByNumber("+1 555 123 4567")));
        assertEquals(0, mHelper.getContactsByNumber("123").size());
    }

    @Test
    public void getContactByUri_readsContactOrLookupUriAndGivesNullWithoutRow() {
        ContactInfo anna = contact(mAnna);
        assertEquals("Anna Smith", anna.displayName);
        assertEquals(mAnna, mHelper.getContactByUri(anna.getLookupUri()).id);
        assertNull(contact(999));
    }

    @Test
    public void getNumbers_normalizesMergesFormatsAndLabels() {
        // Anna has three phone rows. "+1 (555) 123-4567" (mobile) and "+15551234567" (work)
        // normalize alike and merge, keeping the first label, Mobile. "555-0000" normalizes to
        // 5550000 and keeps its custom label Boat. That makes two entries.
        List<ContactInfo.Number> numbers = contact(mAnna).getNumbers();
        assertEquals(2, numbers.size());
        assertEquals("+15551234567", numbers.get(0).number);
        assertEquals("Mobile", numbers.get(0).typeLabel);
        assertEquals("5550000", numbers.get(1).number);
        assertEquals("Boat", numbers.get(1).typeLabel);
    }

    @Test
    public void kindLists_giveThatKindOfTheContactWithoutBlankRows() {
        ContactInfo anna = contact(mAnna);
        // The whitespace email row is dropped, and the two real emails keep their insertion order.
        assertEquals(Arrays.asList("anna@example.com", "smith@example.com"), anna.getEmails());
        assertEquals(Arrays.asList("1 Main St, Springfield"), anna.getAddresses());
        assertEquals(Arrays.asList("example.com/anna"), anna.getWebsites());
        assertEquals(Arrays.asList("Prefers tea"), anna.getNotes());
        assertEquals(Arrays.asList("bob@mail.org"), contact(mBob).getEmails());
        // Bob has no note rows, so the result is an empty list rather than null.
        assertEquals(0, contact(mBob).getNotes().size());
    }

    @Test
    public void getOrganizations_givesCompanyAndTitle() {
        List<ContactInfo.Organization> organizations = contact(mAnna).getOrganizations();
        assertEquals(1, organizations.size());
        assertEquals("Acme", organizations.get(0).getName());
        assertEquals("CEO", organizations.get(0).getPosition());
    }

    @Test
    public void getContactPhoto_decodesAndCachesPhotoOrItsAbsence() {
        ContactInfo anna = contact(mAnna);
        Bitmap bitmap = anna.getContactPhoto();
        assertEquals(48, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
        // The same Bitmap instance is returned, not an equal one decoded again.
        assertSame(bitmap, anna.getContactPhoto());

        ContactInfo dan = contact(mDan);
        assertNull(dan.getContactPhoto());
        // Not seen: the absence is cached too.
        ContactsExample.addPhoto(mResolver, mDan, 4, 3);
        assertNull(dan.getContactPhoto());
    }

    @Test
    public void dataChangedSrc_runsConsumersAndKeepsObserverWhileAnyListens() {
        // A one-element array serves as a counter, because the anonymous class can only capture
        // effectively final locals.
        final int[] runs = {0};
        Runnable consumer = new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        };
        Runnable other = new Runnable() {
            @Override
            public void run() {
            }
        };
        assertTrue(mHelper.getDataChangedSrc().add(consumer));
        mHelper.getDataChangedSrc().add(other);
        // Two consumers still share one content observer.
        assertEquals(1, shadowOf(mResolver).getContentObservers(Contacts.CONTENT_URI).size());
        addData(mResolver, mDan, Note.CONTENT_ITEM_TYPE, "new");
        assertEquals(1, runs[0]);

        // A Thread is a Runnable that was never added, so remove returns false and changes
        // nothing.
        assertTrue(!mHelper.getDataChangedSrc().remove(new Thread()));
        mHelper.getDataChangedSrc().remove(other);
        addData(mResolver, mDan, Note.CONTENT_ITEM_TYPE, "newer");
        // Removing other left consumer registered, so the observer stays and the new insert raises
        // the count from 1 to 2.
        assertEquals(2, runs[0]);
        mHelper.getDataChangedSrc().remove(consumer);
        // With the last consumer removed, the observer is unregistered too.
        assertEquals(0, shadowOf(mResolver).getContentObservers(Contacts.CONTENT_URI).size());
    }
}
