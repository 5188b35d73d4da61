/*
 * Holds the details of one call: contact id, display name, number, call time in milliseconds,
 * direction and comment. The detailed constructor looks the number up in the phone's contacts
 * through PhoneLookup and takes the id and name from the first match. The empty constructor and
 * the setters serve Item when it rebuilds a contact from a parcel.
 */
package com.solladex.callrecorder.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import com.solladex.callrecorder.R;

public class Contact {

	/**
	 * "-1" when the number matched no contact or no lookup ran.
	 */
	private String contactId;
	private String contactName;
	private String contactNumber;
    /**
     * Boxed so they may be null after the empty constructor; Item.writeToParcel unboxes both.
     */
    private Long callDate;
    private Boolean isIncoming;
    private String comment;
	
	public Contact() {
		
	}
	public Contact(
            String number,
            Context context,
            boolean isIncoming,
            long milisec,
            String comment) {

        String id = "-1";
        // Both number and name start as the localized "unavailable" text and keep it when the
        // lookup is skipped.
        String phoneNumber = context.getResources().getString(R.string.unavailable);
        String contactName = context.getResources().getString(R.string.unavailable);

        String[] projection = { PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup.HAS_PHONE_NUMBER, PhoneLookup._ID };
        // A null, empty or single-space number skips the lookup, so the id stays "-1".
        if (number != null && !number.isEmpty() && !number.equals(" ")) {
            Uri contact_uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(contact_uri, projection, null, null, null);
                // The number is kept even when no contact matches; only the id and name need a
                // match.
                phoneNumber = number;
                if(null != cursor && cursor.moveToFirst()) {
                    id = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));
                    contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed in finally, whether or not the lookup succeeded.
                if(null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        this.contactId = id;
        this.contactName = contactName;
        this.contactNumber = phoneNumber;
        this.callDate = milisec;
        this.isIncoming = isIncoming;
        this.comment = comment;
	}

	public String getContactId() {
		return contactId;
	}

	public String getContactName() {
		return contactName;
	}

	public String getContactNumber() {
		return contactNumber;
	}

    public Long getCallDate() {
        return callDate;
    }

    public String getComment() {
        return comment;
    }

    public Boolean getIsIncoming() {
        return isIncoming;
    }

    public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}

    public void setCallDate (Long callDate) { this.callDate = callDate; }

    public void setComment(String comment) { this.comment = comment; }

    public void setIsIncoming(Boolean isIncoming) {this.isIncoming = isIncoming; }

    @Override
	public String toString() {
		return "contactId: " + this.contactId + ", contactName: " + this.contactName + ", contactNumber: " + this.contactNumber + ", callDate: " + this.callDate + ", isIncoming: " + this.isIncoming + ", comment: " + this.comment;
	}

}
