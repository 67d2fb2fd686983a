package com.atlassian.fisheye.user.action.userlistgenerator;

import com.atlassian.fisheye.user.action.view.PersonDO;
import com.evbevex.fisheye.rep.DbException;

import java.util.List;

/**
 * Makes a people list.
 */
public interface UserListGenerator {
    /**
     * The whole list; completeUserData may then fill in the people shown.
     */
    List<PersonDO> getEveryone() throws DbException;

    /** Fills in what the shown people need beyond the list. */
    void completeUserData(List<PersonDO> people) throws DbException;
}
