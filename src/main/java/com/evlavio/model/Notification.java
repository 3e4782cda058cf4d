/*
 * Plain public-field holder for one notification's data, plus the expanded state of its row.
 */
package com.evlavio.model;

import java.util.Date;

public class Notification {

    public String id;
    public Date created;
    public boolean deleted;
    public boolean viewed;
    public String text;
    public String title;
    public String attached;
    public String thumbnail;

    /**
     * Whether the row is expanded
     */
    public boolean unCollapsed;
}
