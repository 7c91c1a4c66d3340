package com.fendaren.model;

/**
 * A category name offered as a search suggestion.
 */
public class SearchItem {

    private String catName;

    public SearchItem(String catName) {
        this.catName = catName;
    }

    public String getCatName() {
        return catName;
    }
}
