/*
 * Holds a comment's author, text and author picture URL for CommentArrayAdapter rows.
 */
package com.elnelor;

public class Comment {
    public String userName = null;
    public String commentText = null;
    public String userPicUrl = null;
    
    public Comment() {
    }
    
    public Comment(String userName, String commentText, String userPicUrl) {
        this.userName = userName;
        this.commentText = commentText;
        // The given path is appended to BASE_URL as is.
        this.userPicUrl = Constants.BASE_URL + userPicUrl;
    }

}
