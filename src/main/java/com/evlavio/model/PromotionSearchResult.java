/*
 * One page of promotions with a total count and paging values.
 */
package com.evlavio.model;

import java.util.ArrayList;

public class PromotionSearchResult {

    public int count;
    public int next;
    public int previous;
    public ArrayList<Promotion> results;
}
