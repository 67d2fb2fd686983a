/*
 * inviteReviewer checks the address, records the invitation on the review and then mails the
 * person. It returns at most one error message, and an empty list when all succeeded.
 * sendUninviteEmail only mails and ignores whether sending worked. Both go through mail, which
 * looks up the "mailer" component on every call and sends plain text to a single recipient.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.spi.data.MailMessageData;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.mail.Mailer;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Invites people who are no users to a review by mail, and tells them when the invitation is withdrawn.
 */
public class InviteManager {
    /**
     * Requires one or more characters other than @ or whitespace on each side of a single @, with
     * no dot needed: "a@b" matches, but "a@b@c" and "a b@c" do not.
     */
    private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s]+");

    /** Invites the address to the review; the errors that kept it from being invited or mailed (none: done). */
    public static List<String> inviteReviewer(String address, Review review, FecruUser inviter) {
        // matches() must cover the whole address; a failing address leaves the review unchanged.
        if (!ADDRESS.matcher(address).matches()) {
            return Collections.singletonList(address + " is not a valid email address");
        }
        // The invitation is recorded before mailing, so a mail failure still leaves the address
        // invited and only the returned message reports it.
        review.inviteReviewer(address);
        // With no inviter the text reads "You have been invited to review ...".
        String by = inviter == null ? "" : " by " + inviter.getDisplayName();
        if (!mail(address, "Invitation to review " + review.getPermaId(),
                "You have been invited" + by + " to review " + review.getPermaId() + ": " + review.getName())) {
            return Collections.singletonList("The invitation to " + address + " could not be mailed");
        }
        return Collections.emptyList();
    }

    public static void sendUninviteEmail(String address, Review review) {
        // The boolean result of mail is dropped here.
        mail(address, "Invitation to review " + review.getPermaId() + " withdrawn",
                "Your invitation to review " + review.getPermaId() + ": " + review.getName() + " has been withdrawn");
    }

    private static boolean mail(String address, String subject, String text) {
        Mailer mailer = SpringContext.getComponent("mailer");
        MailMessageData data = new MailMessageData();
        data.addRecipient(address);
        data.setSubject(subject);
        data.setBodyText("text/plain", text);
        return mailer.sendMessage(data);
    }
}
