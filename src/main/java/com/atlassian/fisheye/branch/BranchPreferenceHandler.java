package com.atlassian.fisheye.branch;

import com.evbevex.fisheye.web.CookiePreferences;
import com.google.common.base.Strings;

import javax.servlet.http.HttpServletRequest;

/**
 * Remembers in the preferences the branch a request chose ("brjump") in a repository.
 */
public class BranchPreferenceHandler {
    public void handleLastSelectedBranch(CookiePreferences preferences, HttpServletRequest request, String repository) {
        String branch = request.getParameter("brjump");
        // A missing or empty brjump, or a null repository, leaves the remembered branch unchanged.
        if (repository != null && !Strings.isNullOrEmpty(branch)) {
            preferences.setLastBranch(repository, branch);
        }
    }
}
