/*
 * A picture record holding an id, thumbnail and source links, local thumbnail and source paths, a
 * position and a selection flag, which can be passed as a Parcel or serialized. Each constructor
 * starts the string fields as empty strings, so equals can call equals on them without a null
 * check.
 */
package com.taltatia.ddoctor.base.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PicModel implements Parcelable, Serializable {

	public String id;

	public String thumbLink;

	public String srcLink;

	public String thumbPath;

	public String srcPath;

	public int position;

	public boolean isSelected;

	public PicModel() {
		id = "";
		thumbLink = "";
		srcLink = "";
		thumbPath = "";
		srcPath = "";
		isSelected = false;
	}

	/**
	 * The defaults are overwritten at once by the reads below, which must follow the exact order
	 * of writeToParcel.
	 */
	protected PicModel(Parcel in) {
		id = "";
		thumbLink = "";
		srcLink = "";
		thumbPath = "";
		srcPath = "";
		isSelected = false;
		id = in.readString();
		thumbLink = in.readString();
		srcLink = in.readString();
		thumbPath = in.readString();
		srcPath = in.readString();
		position = in.readInt();
		isSelected = in.readByte() != 0;
	}

	/**
	 * Only the five string fields are compared, so two pictures that differ only in position or
	 * isSelected are equal. Any object that is not a PicModel, including null, gives false.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof PicModel) {
			PicModel eq = (PicModel) o;
			return id.equals(eq.id) && thumbLink.equals(eq.thumbLink)
					&& srcLink.equals(eq.srcLink)
					&& thumbPath.equals(eq.thumbPath)
					&& srcPath.equals(eq.srcPath);
		}
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(thumbLink);
		dest.writeString(srcLink);
		dest.writeString(thumbPath);
		dest.writeString(srcPath);
		dest.writeInt(position);
		// The boolean is stored as a byte, 1 or 0, and read back as true for any nonzero byte.
		dest.writeByte((byte) (isSelected ? 1 : 0));
	}

	public static final Creator<PicModel> CREATOR = new Creator<PicModel>() {
		@Override
		public PicModel createFromParcel(Parcel in) {
			return new PicModel(in);
		}

		@Override
		public PicModel[] newArray(int size) {
			return new PicModel[size];
		}
	};

}
