package com.evbevex.crucible.model;

import com.atlassian.crucible.spi.data.CommentResolutionStatus;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.DBControl;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.crucible.hibernate.DatabaseConfig;
import com.evbevex.crucible.hibernate.HibernateUtil;

import java.util.Date;

import org.hibernate.Session;
import org.hibernate.tool.hbm2ddl.SchemaValidator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The review model on an HSQL database that the program creates from its schema scripts.
 */
public class ReviewModelTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reviewWithParticipantsAndCommentsRoundTrips() throws Exception {
        DBControl control = new DBControlFactory().makeControl(new DatabaseConfig(DBType.HSQL,
                DBType.HSQL.getUrlFromTemplate("file:" + tmp.getRoot().getAbsolutePath() + "/crucible"), "sa", ""));
        control.start();
        try {
            // every mapping matches the tables the scripts made
            new SchemaValidator(HibernateUtil.getCfg()).validate();

            Session s = HibernateUtil.currentSession();
            s.beginTransaction();
            FecruUser alice = new FecruUser("alice");
            FecruUser bob = new FecruUser("bob");
            s.save(alice);
            s.save(bob);
            PermissionScheme scheme = new PermissionScheme("default");
            s.save(scheme);
            Project project = new Project("Default", "CR", scheme);
            s.save(project);
            Review review = new Review(null, project, Review.ReviewType.REVIEW, "First review");
            review.setCreator(alice);
            s.save(review);
            review.getPermaIdHistory().add(new ReviewPermaId(review, "CR", 1));
            review.setAuthor(alice);
            review.addReviewer(bob);
            Comment comment = new Comment(review, bob, "Looks good", false);
            review.addComment(comment);
            comment.addComment(new Comment(review, alice, "Thanks", false));
            comment.addResolution(new CommentResolution(CommentResolutionStatus.UNRESOLVED, bob, new Date()));
            review.addRevision(new CrucibleRevision("repo", new StoredPath("/trunk/a.txt"), "3"));
            HibernateUtil.commitTransaction();
            HibernateUtil.closeSession();

            s = HibernateUtil.currentSession();
            Review read = (Review) s.get(Review.class, review.getId());
            assertEquals("CR-1: First review", read.getPermaIdAndName());
            assertEquals("Draft", read.getStateName());
            assertEquals("alice", read.getAuthor().getUsername());
            assertEquals("alice", read.getCreator().getUsername());
            assertEquals("bob", read.getReviewers().iterator().next().getUsername());
            assertTrue(read.isReviewer(bob));
            assertFalse(read.isAllReviewersComplete());
            Comment readComment = read.getComments().iterator().next();
            assertEquals("Looks good", readComment.getMessage());
            assertEquals(read, readComment.getReview());
            assertEquals("Thanks", readComment.getReplies().get(0).getMessage());
            assertEquals(readComment, readComment.getReplies().get(0).getReplyToComment());
            assertEquals(CommentResolutionStatus.UNRESOLVED, readComment.getLastResolutionStatus());
            assertEquals("/trunk/a.txt", read.getRevisions().get(0).getPath());
            assertEquals(read, read.getFrxs().iterator().next().getReview());
            assertEquals(read, s.createQuery("from Review r where r.project.projKey = 'CR' and r.stateName = 'Draft'").uniqueResult());
        } finally {
            control.stop();
        }
    }
}
