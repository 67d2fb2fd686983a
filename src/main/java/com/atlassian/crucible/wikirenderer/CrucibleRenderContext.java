package com.atlassian.crucible.wikirenderer;

import com.atlassian.renderer.RenderContext;
import com.evbevex.crucible.model.Review;

/**
 * The settings of rendering a review's text: the review, what a line break becomes, what starts a paragraph, and
 * the repository links go to.
 */
public class CrucibleRenderContext extends RenderContext {
    private final Review review;
    private final String lineBreak;
    private final String paragraphStart;
    private final String repositoryName;

    /**
     * All four settings are fixed here; a different line break, paragraph start or repository
     * needs a new context.
     */
    public CrucibleRenderContext(Review review, String lineBreak, String paragraphStart, String repositoryName) {
        this.review = review;
        this.lineBreak = lineBreak;
        this.paragraphStart = paragraphStart;
        this.repositoryName = repositoryName;
    }

    public Review getReview() {
        return review;
    }

    public String getLineBreak() {
        return lineBreak;
    }

    public String getParagraphStart() {
        return paragraphStart;
    }

    public String getRepositoryName() {
        return repositoryName;
    }
}
