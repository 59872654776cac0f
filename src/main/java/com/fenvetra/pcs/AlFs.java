/*
 * Builds a "[File]" text block with capacity, used and free bytes for internal data storage and
 * external storage, written as CRLF-ended key=value lines. When external storage is not mounted
 * read-write or read-only, all three card values are -1.
 */
package com.fenvetra.pcs;

import android.os.Environment;
import android.os.StatFs;

/** for android filesystem manager interface **/
public class AlFs {

	/** file system capacity information */
	String getMemoryInfo() {

		long phoneCapa, phoneUsed, phoneFree;
		long card1Capa, card1Used, card1Free;
		String conInfo = "[File]\r\n";

		StatFs pStat = new StatFs(Environment.getDataDirectory().getPath());

		// Casting both factors to long before multiplying stops int overflow on volumes larger
		// than 2 GB.
		phoneFree = (long)pStat.getAvailableBlocks() * (long)pStat.getBlockSize();
		phoneCapa = (long)pStat.getBlockCount() * (long)pStat.getBlockSize();
		phoneUsed = phoneCapa - phoneFree;
		conInfo += "PhoneCapa=" + Long.toString(phoneCapa)
			+ "\r\nPhoneUsed=" + Long.toString(phoneUsed)
			+ "\r\nPhoneFree=" + Long.toString(phoneFree) + "\r\n";
		
		/* Verify SdCard */
		String state = Environment.getExternalStorageState();
		// Read-only media still have a size, so they are measured too.
		if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			StatFs cStat = new StatFs(Environment.getExternalStorageDirectory().getPath());

			card1Free = (long)cStat.getAvailableBlocks() * (long)cStat.getBlockSize();
			card1Capa = (long)cStat.getBlockCount() * (long)cStat.getBlockSize();
			card1Used = card1Capa - card1Free;
			conInfo += "Card1Capa=" + Long.toString(card1Capa)
				+ "\r\nCard1Used=" + Long.toString(card1Used)
				+ "\r\nCard1Free=" + Long.toString(card1Free) + "\r\n";
		}
		else {
			conInfo += "Card1Capa=-1\r\nCard1Used=-1\r\nCard1Free=-1\r\n";
		}
		
		return conInfo;
	}
}
