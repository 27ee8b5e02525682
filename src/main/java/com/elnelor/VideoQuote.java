/*
 * Value holder for a quote clip of a movie, set once by the constructor and read through getters.
 */
package com.elnelor;

public class VideoQuote {

	private String quoteName;
	private int quoteID;
	private int quoteStartTime;
	private int quoteEndTime;
	private int quoteMovieID;
	private String quoteSharedURL;
	private String quoteMoviePic;

	public VideoQuote(int quoteId, int movieId, String quoteName, int start,
			int end, String quoteSharedUrl, String quoteMoviePic) {

		this.quoteID = quoteId;
		this.quoteName = quoteName;
		this.quoteMovieID = movieId;
		// Start and end are stored multiplied by 1000, so arguments 12 and 20 come back from the
		// getters as 12000 and 20000.
		this.quoteStartTime = start*1000;
		this.quoteEndTime = end*1000;
		this.quoteSharedURL = quoteSharedUrl;
		this.quoteMoviePic = quoteMoviePic;
	}

	public String getQuoteName() {
		return quoteName;
	}

	public int getQuoteID() {
		return quoteID;
	}

	public int getQuoteStartTime() {
		return quoteStartTime;
	}

	public int getQuoteEndTime() {
		return quoteEndTime;
	}

	public int getQuoteMovieID() {
		return quoteMovieID;
	}

	public String getQuoteSharedUrl() {
		return quoteSharedURL;
	}

	public String getQuoteMoviePic() {
		return quoteMoviePic;
	}
}
