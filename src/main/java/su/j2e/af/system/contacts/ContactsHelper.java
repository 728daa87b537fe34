/*
 * Declares queries over the device contacts, each marked as needing READ_CONTACTS, plus a source
 * that signals contact data changes. List queries differ in how rows are chosen (all contacts, a
 * name filter, a general filter, an exact name or a phone number) and are all marked non-null.
 */
package su.j2e.af.system.contacts;

import android.Manifest.permission;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import java.util.List;

import su.j2e.af.function.VoidSource;

public interface ContactsHelper {

    VoidSource getDataChangedSrc();

    @NonNull
    @RequiresPermission(permission.READ_CONTACTS)
    List<ContactInfo> getAllContacts(String customSel, String[] selArgs, String sortOrder);

    @NonNull
    @RequiresPermission(permission.READ_CONTACTS)
    List<ContactInfo> filterContactsByName(String filter, String customSel, String[] selArgs, String sortOrder);

    @NonNull
    @RequiresPermission(permission.READ_CONTACTS)
    List<ContactInfo> filterContacts(String filter, String customSel, String[] selArgs, String sortOrder);

    @NonNull
    @RequiresPermission(permission.READ_CONTACTS)
    List<ContactInfo> getContactsByName(String name);

    @NonNull
    @RequiresPermission(permission.READ_CONTACTS)
    List<ContactInfo> getContactsByNumber(String number);

    /**
     * Unlike the list queries, this one may return null.
     */
    @Nullable
    @RequiresPermission(permission.READ_CONTACTS)
    ContactInfo getContactByUri(Uri contactUri);
}
