package com.evbevex.crucible.notification;

/**
 * How (and whether yet) a recipient of a notification gets it by mail.
 */
public class DeliverySchedule {
    /** Not by mail. */
    public static final int NONE = 0;
    /** By mail, as soon as possible. */
    public static final int IMMEDIATE = 1;
    /** By mail, with others in a digest. */
    public static final int BATCH = 2;
    /** Mailed. */
    public static final int SENT = 3;
}
