/*
 * Carries the columns of one contact as final fields and passes itself to an ExtInfoProvider for
 * each kind of extended data, so the provider knows which contact to read. The getters add no
 * logic of their own: whatever the provider returns, including its empty lists or a null photo,
 * reaches the caller unchanged. Number and Organization are the value types that those lists
 * carry.
 */
package su.j2e.af.system.contacts;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * One row of the contacts provider. The extended info is not held here but fetched on each call
 * through the provider that made this contact, which may cache it.
 */
public class ContactInfo {

    /**
     * The contact's row id. getLookupUri combines it with lookupKey.
     */
    public final long id;
    public final String lookupKey;
    public final String displayName;
    public final boolean hasNumber;
    public final boolean starred;
    public final long lastContacted;

    /**
     * Every getter below calls this without a null check, so a null provider would throw
     * NullPointerException on the first call.
     */
    private final ExtInfoProvider mProvider;

    public ContactInfo(long id, String lookupKey, String displayName, boolean hasNumber,
                       boolean starred, long lastContacted, @NonNull ExtInfoProvider provider) {
        this.id = id;
        this.lookupKey = lookupKey;
        this.displayName = displayName;
        this.hasNumber = hasNumber;
        this.starred = starred;
        this.lastContacted = lastContacted;
        mProvider = provider;
    }

    /**
     * Null when the contact has no lookup key.
     */
    @Nullable
    public Uri getLookupUri() {
        // The result has the form contacts/lookup/KEY/ID. getContactByUri in the test accepts it
        // back.
        return Contacts.getLookupUri(id, lookupKey);
    }

    @NonNull
    public List<Number> getNumbers() {
        return mProvider.getNumbers(this);
    }

    @NonNull
    public List<String> getEmails() {
        return mProvider.getEmails(this);
    }

    @NonNull
    public List<String> getAddresses() {
        return mProvider.getAddresses(this);
    }

    @NonNull
    public List<String> getWebsites() {
        return mProvider.getWebsites(this);
    }

    @NonNull
    public List<String> getNotes() {
        return mProvider.getNotes(this);
    }

    @NonNull
    public List<Organization> getOrganizations() {
        return mProvider.getOrganizations(this);
    }

    @Nullable
    public Bitmap getContactPhoto() {
        return mProvider.getContactPhoto(this);
    }

    /**
     * Each method gets the contact it serves. An empty list, not null, stands for "none", as Bob's
     * notes show in the test.
     */
    public interface ExtInfoProvider {

        @NonNull
        List<Number> getNumbers(ContactInfo contact);

        @NonNull
        List<String> getEmails(ContactInfo contact);

        @NonNull
        List<String> getAddresses(ContactInfo contact);

        @NonNull
        List<String> getWebsites(ContactInfo contact);

        @NonNull
        List<String> getNotes(ContactInfo contact);

        @NonNull
        List<Organization> getOrganizations(ContactInfo contact);

        @Nullable
        Bitmap getContactPhoto(ContactInfo contact);
    }

    /**
     * In the test, number holds the normalized form, such as +15551234567, and typeLabel holds
     * readable text such as "Mobile" or a custom label such as "Boat".
     */
    public static class Number {

        public final String number;
        public final String typeLabel;

        public Number(String number, String typeLabel) {
            this.number = number;
            this.typeLabel = typeLabel;
        }
    }

    /**
     * Mutable, with both fields null until set. In the test, name is the company column ("Acme")
     * and position is the title column ("CEO").
     */
    public static class Organization {

        private String mName;
        private String mPosition;

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getPosition() {
            return mPosition;
        }

        public void setPosition(String position) {
            mPosition = position;
        }
    }
}
