/*
 * Parcelable record of one font file's download: its name, address, completion flag, progress and
 * total length. writeToParcel and the CREATOR's createFromParcel must handle the five fields in
 * the same order, two strings then three ints, because a Parcel carries no field names; adding or
 * moving a field means changing both.
 */
package com.beldarix.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class FontDownload implements Parcelable {

	private String fileName;
	private String fileDownloadUrl;
	private int fileCompleteStatus;//0表示未完成  1表示完成
	
	private int fileSDownloadSize;//下载的百分比
	private int fileTotalSize;//文件总长度
	
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileDownloadUrl() {
		return fileDownloadUrl;
	}
	public void setFileDownloadUrl(String fileDownloadUrl) {
		this.fileDownloadUrl = fileDownloadUrl;
	}
	public int getFileCompleteStatus() {
		return fileCompleteStatus;
	}
	public void setFileCompleteStatus(int fileCompleteStatus) {
		this.fileCompleteStatus = fileCompleteStatus;
	}
	public int getFileSDownloadSize() {
		return fileSDownloadSize;
	}
	public void setFileSDownloadSize(int fileSDownloadSize) {
		this.fileSDownloadSize = fileSDownloadSize;
	}
	public int getFileTotalSize() {
		return fileTotalSize;
	}
	public void setFileTotalSize(int fileTotalSize) {
		this.fileTotalSize = fileTotalSize;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(fileDownloadUrl);
		dest.writeInt(fileCompleteStatus);
		dest.writeInt(fileSDownloadSize);
		dest.writeInt(fileTotalSize);
	}
	
	public static final Creator<FontDownload> CREATOR = new Creator<FontDownload>() {
		@Override
		public FontDownload createFromParcel(Parcel p) {
			// Fields are assigned directly rather than through the setters, in the exact order
			// writeToParcel wrote them.
			FontDownload book = new FontDownload();
			book.fileName = p.readString();
			book.fileDownloadUrl = p.readString();
	        book.fileCompleteStatus = p.readInt();
	        book.fileSDownloadSize = p.readInt();
	        book.fileTotalSize = p.readInt();
			return book;
		}

		@Override
		public FontDownload[] newArray(int size) {
			// The platform calls this for typed arrays; every slot starts as null.
			return new FontDownload[size];
		}
	};
	
}
