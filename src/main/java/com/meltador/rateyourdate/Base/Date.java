package com.meltador.rateyourdate.Base;

/**
 * One rated date as stored by DatesDataSource: the first name, the picture's file path and the
 * result text.
 */
public class Date {

	private String comment;
	private String firstName;
	private String picture;

	public Date(String comment, String firstName, String picture) {
		this.comment = comment;
		this.firstName = firstName;
		this.picture = picture;
	}

	public String getComment() {
		return comment;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getPicture() {
		return picture;
	}

	@Override
	public String toString() {
		// Fields are joined with single spaces in the order name, result text, path; a null field
		// prints as "null".
		return firstName + " " + comment + " " + picture;
	}
}
