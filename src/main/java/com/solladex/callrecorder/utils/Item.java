/*
 * Represents one recording in a list: its File, a display name, a duration string and an optional
 * Contact. Items sort newest first by file modification time. The Parcelable code writes and reads
 * fields in the same fixed order, so the two methods must change together. The File is not written
 * to the parcel, so an unparceled Item has a null file until setFile is called.
 */
package com.solladex.callrecorder.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class Item implements Comparable<Item>, Parcelable {

	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {

			final Item item = new Item();
			final Contact contact = new Contact();

			item.setFileName(in.readString());
			// Reads the presence byte that writeToParcel writes; when it is 0 the item keeps a
			// null contact.
			if (in.readByte() != 0) {
				item.contact = contact;
				contact.setCallDate(in.readLong());
				contact.setIsIncoming(in.readByte() != 0);
				contact.setContactId(in.readString());
				contact.setContactName(in.readString());
				contact.setContactNumber(in.readString());
				contact.setComment(in.readString());
			}
			// Read last because writeToParcel writes the duration after the optional contact
			// block.
			item.setFileDuration(in.readString());

			return item;
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

	private Contact contact = null;
	private String fileName = null;
	/**
	 * compareTo reads this field, so it must be set before items are sorted.
	 */
	private File file;
	private String fileDuration = null;
	
	public Item() {

    }

    @Override
	public int compareTo(Item another) {
		Long compareToLong = file.lastModified();
		Long toCompareLong = another.file.lastModified();
		// Operands are swapped for descending order. For example, a modified at 200 and b at 100
		// give a.compareTo(b) = -1, so a comes first.
		return toCompareLong.compareTo(compareToLong);
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileDuration() {
		return fileDuration;
	}

	public void setFileName(String fileName) { this.fileName = fileName; }

	public void setFileDuration(String fileDuration) { this.fileDuration = fileDuration; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A byte tells whether the contact's fields follow. callDate and isIncoming are unboxed
		// here, so they must be non-null.
		dest.writeString(getFileName());
		dest.writeByte((byte)(null != contact ? 1 : 0));
		if (null != contact) {
			dest.writeLong(contact.getCallDate());
			dest.writeByte((byte)(contact.getIsIncoming() ? 1 : 0));
			dest.writeString(contact.getContactId());
			dest.writeString(contact.getContactName());
			dest.writeString(contact.getContactNumber());
			dest.writeString(contact.getComment());
		}
		dest.writeString(getFileDuration());
	}
}
