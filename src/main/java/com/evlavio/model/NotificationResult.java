/*
 * One page of notifications with a total count and paging values.
 */
package com.evlavio.model;

import java.util.ArrayList;

public class NotificationResult {

    public int count;
    public int next;
    public int previous;
    public ArrayList<Notification> results;
}
