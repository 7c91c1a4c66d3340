package com.fendaren.model;

import java.io.Serializable;

/**
 * One image of a category as the server lists it. Serializable, since the image grids hand a
 * list of them to the slideshow in a Bundle.
 */
public class Image implements Serializable {

    private String imageId;
    private String imageCatId;
    private String imageName;
    private String imageLink;
    private String imageThumb;

    public Image() {
    }

    public Image(String imageId, String imageCatId, String imageName, String imageLink, String imageThumb) {
        this.imageId = imageId;
        this.imageCatId = imageCatId;
        this.imageName = imageName;
        this.imageLink = imageLink;
        this.imageThumb = imageThumb;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImageLink() {
        return imageLink;
    }

    public String getImageThumb() {
        return imageThumb;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setImageCatId(String imageCatId) {
        this.imageCatId = imageCatId;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public void setImageThumb(String imageThumb) {
        this.imageThumb = imageThumb;
    }
}
