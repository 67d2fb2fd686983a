package com.evbevex.fisheye.web.rest;

import com.evbevex.fisheye.AppConfig;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The REST resources serve logged-in users only (none is marked for anonymous access): an anonymous request is
 * answered 401.
 */
public class LoggedInRequestFilter implements ContainerRequestFilter {
    @Context
    private HttpServletRequest servletRequest;

    public ContainerRequest filter(ContainerRequest request) {
        // A null current user stops the request with 401 before any resource method runs.
        if (AppConfig.getsConfig().getUserManager().getCurrentUser(servletRequest) == null) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        return request;
    }
}
