package com.evbevex.crucible.model;

import java.util.List;

/**
 * Something that holds comments: a review (its general comments) or a comment (its replies).
 */
public interface CommentList {
    List<Comment> getComments();

    void addComment(Comment comment);

    void deleteAllComments();
}
