/*
 * Plain data holder for an agency: its id and name.
 */
package com.evlavio.model;

public class Agency {

    public String id;
    public String name;
}
