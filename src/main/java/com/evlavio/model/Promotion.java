/*
 * Plain holder for one promotion: place and contact, starting price, units available, picture and
 * file links, coordinates as strings, plus row overlay state.
 */
package com.evlavio.model;

public class Promotion {

    public String id;
    public String name;
    public String town;
    public String address;
    public String phone;
    public double priceFrom;
    public int availables;
    public String picture;
    public String blueprintsUrl;
    public String taxesUrl;
    public String urlMaps;
    public String latitude;
    public String longitude;

    /**
     * Whether the row shows its big buttons overlay
     */
    public boolean isOverlayShown;
}
