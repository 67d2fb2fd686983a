package com.evbevex.fisheye.web.rest;

import com.evbevex.fisheye.config.SpringContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The REST resources served under /rest (Jersey): the beans of the ril plugin's resources, and the writer of
 * their org.json answers.
 */
public class RestApplication extends Application {
    @Override
    public Set<Object> getSingletons() {
        // As singletons these same two instances serve every request; the resource is taken from
        // Spring by bean name.
        return new HashSet<Object>(Arrays.asList(SpringContext.<Object>getComponent("jiraRestResource"), new JsonObjectWriter()));
    }
}
