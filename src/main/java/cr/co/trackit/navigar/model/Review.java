/*
 * Holds one comment, its date text and a star rating as plain fields that nothing here checks or
 * converts.
 */
package cr.co.trackit.navigar.model;

public class Review {

	private String comment, date;
	private float rating;

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}
}
