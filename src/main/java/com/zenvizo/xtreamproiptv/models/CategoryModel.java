/*
 * Describes one category of streams; being Serializable lets it travel in an Intent extra, so
 * every field must stay serializable.
 */
package com.zenvizo.xtreamproiptv.models;

import java.io.Serializable;

/**
 * A category of streams, handed to StreamWithCatActivity as the "model" extra.
 */
public class CategoryModel implements Serializable {
    private String title;
    private String categoryId;
    /**
     * Type of the category's streams, as given by the provider.
     */
    private String categoryType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }
}
