package com.ixlavan.callreminder;

import android.net.Uri;

import java.util.Date;

/**
 * A contact's birthday or anniversary, one row of ContactsAdapter. eventType is the contacts
 * provider's Event.TYPE (1 anniversary, 3 birthday); checked means a reminder is stored for it.
 */
public class Contact {
    private String contactId;
    private String daysUntil;
    private Date eventDate;
    private String eventDescription;
    private String label;
    private int eventType;
    private boolean isChecked;
    private String name;
    private Uri photoUri;

    public Contact(String contactId, String daysUntil, Date eventDate, String eventDescription, String label,
                   int eventType, boolean isChecked, String name, Uri photoUri) {
        this.contactId = contactId;
        this.daysUntil = daysUntil;
        this.eventDate = eventDate;
        this.eventDescription = eventDescription;
        this.label = label;
        this.eventType = eventType;
        this.isChecked = isChecked;
        this.name = name;
        this.photoUri = photoUri;
    }

    public String getContactId() {
        return contactId;
    }

    public String getDaysUntil() {
        return daysUntil;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public int getEventType() {
        return eventType;
    }

    public String getName() {
        return name;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
