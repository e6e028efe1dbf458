/*
 * Plain holder for one contact's id, display name, content Uri, initials and a drawable resource
 * id used as a placeholder image, with a getter and setter for each field and no logic of its own.
 */
package com.ixlavan.callreminder.contacts;

import android.net.Uri;

import com.ixlavan.callreminder.R;

/**
 * Stores data for a contact.
 */
public class ContactObject {
    private long contactId;
    private String contactName;
    private Uri contactUri;
    private String initials;
    /**
     * The only constructor assigns placeholder, so this green_circle default is replaced on every
     * construction and callers choose the drawable resource id.
     */
    private int placeholder = R.drawable.green_circle;

    /**
     * Stores each argument as given, without checking for null or empty values.
     */
    public ContactObject(long contactId, String contactName, Uri contactUri, String initials, int placeholder) {
        this.contactId = contactId;
        this.contactName = contactName;
        this.contactUri = contactUri;
        this.initials = initials;
        this.placeholder = placeholder;
    }


    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public Uri getContactUri() {
        return contactUri;
    }

    public void setContactUri(Uri contactUri) {
        this.contactUri = contactUri;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public int getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(int placeholder) {
        this.placeholder = placeholder;
    }
}
