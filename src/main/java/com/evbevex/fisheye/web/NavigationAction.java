package com.evbevex.fisheye.web;

import com.evbevex.fisheye.web.webfragments.InjectableWebFragmentDataFactory;
import com.evbevex.fisheye.web.webfragments.WebSectionData;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionSupport;

import java.util.List;

import javax.annotation.Resource;

/**
 * The admin menu: the web sections of system.admin with their items, as far as the caller may see them.
 */
public class NavigationAction extends ActionSupport {
    @Resource
    private InjectableWebFragmentDataFactory injectableWebFragmentDataFactory;

    public List<WebSectionData> getAdminSections() {
        // Read from the current request on every call, so the sections follow what this caller may
        // see.
        return injectableWebFragmentDataFactory.getWebSections(ServletActionContext.getRequest(), "system.admin", true);
    }
}
