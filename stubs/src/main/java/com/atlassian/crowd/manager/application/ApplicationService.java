// Stand-in for the embedded Crowd library (the maker's sign-in service): adds users through the application.
package com.atlassian.crowd.manager.application;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidCredentialException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.user.UserTemplate;

/**
 * Only addUser is declared here; the library's ApplicationService has many more operations.
 */
public interface ApplicationService {
    void addUser(Application application, UserTemplate user, PasswordCredential credential)
            throws InvalidUserException, InvalidCredentialException, ApplicationPermissionException, OperationFailedException;
}
