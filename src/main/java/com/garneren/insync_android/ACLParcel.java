/*
 * Carries a DocsClient's auth token and a DocumentListEntry across a Parcel. writeToParcel writes
 * the token, then the serialized entry's byte length and bytes. The private constructor reads them
 * back in that same order, so the two must change together. It builds a fresh DocsClient from the
 * activity's shared transport and JSON factory and restores only the token on it.
 */
package com.garneren.insync_android;

import android.os.Parcel;
import android.os.Parcelable;

import com.garneren.insync_android.docs.DocsClient;
import com.garneren.insync_android.docs.DocumentListEntry;

public class ACLParcel implements Parcelable {

	public DocsClient client;
	public DocumentListEntry entry;
	
	public static final Parcelable.Creator<ACLParcel> CREATOR 
    = new Parcelable.Creator<ACLParcel>() {
		public ACLParcel createFromParcel(Parcel in) {
			return new ACLParcel(in);
		}
		
		public ACLParcel[] newArray(int size){
			return new ACLParcel[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}	
	
	@Override
	public void writeToParcel(Parcel parcel, int flags){
		parcel.writeString(client.getAuthToken());
		
		//put byte array into parcel		
		byte[] arr = InsyncSerializer.serializeObject(entry);			
		// The length goes ahead of the bytes so the reader can allocate an array of exactly that
		// size, which readByteArray then has to fill.
		parcel.writeInt(arr.length);	
		parcel.writeByteArray(arr);
	}
	
	private ACLParcel (Parcel in){
		// Only the auth token crosses the parcel, so any other client state is rebuilt from
		// scratch here.
		client = new DocsClient(InsyncAndroidActivity.TRANSPORT, InsyncAndroidActivity.JSON_FACTORY,null);
		client.setAuthToken(in.readString());
		
		//retrieve byte array from parcel
		int arrlen = in.readInt();
		byte[] newArr = new byte[arrlen];
	
		in.readByteArray(newArr);	
		this.entry = InsyncSerializer.deserializeObject(newArr);			
	}

}
