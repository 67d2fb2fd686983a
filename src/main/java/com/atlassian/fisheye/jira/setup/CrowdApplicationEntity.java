/*
 * Carries this server's application record, with its type, name, password, description and active
 * flag, as the XML root element "application" for JIRA's application-management call. JAXB binds
 * the fields directly, not through getters.
 */
package com.atlassian.fisheye.jira.setup;

import com.atlassian.crowd.model.application.ApplicationType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This server as an application of JIRA's user management (the body of JIRA's application-management call).
 */
@XmlRootElement(name = "application")
@XmlAccessorType(XmlAccessType.FIELD)
public class CrowdApplicationEntity {
    /**
     * Holds the type as a plain string, the enum constant's name, so the XML carries that name.
     */
    @XmlElement
    private final String type;
    @XmlElement
    private final String name;
    @XmlElement
    private final String password;
    @XmlElement
    private final String description;
    /**
     * A primitive, so it is always written, as false when not set.
     */
    @XmlElement
    private final boolean active;

    /**
     * JAXB needs a no-argument constructor, and a private one serves.
     */
    private CrowdApplicationEntity() {
        this.type = null;
        this.name = null;
        this.password = null;
        this.description = null;
        this.active = false;
    }

    public CrowdApplicationEntity(ApplicationType type, String name, String password, String description, boolean active) {
        // A null type throws NullPointerException here, since name() is called on it.
        this.type = type.name();
        this.name = name;
        this.password = password;
        this.description = description;
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
