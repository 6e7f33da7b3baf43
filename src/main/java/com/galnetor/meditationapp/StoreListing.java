/*
 * Holds one store item's fields behind plain getters and setters, with no validation or derived
 * values. MainActivity.BuyItem reads the item id, and MainActivity keeps the playing item in
 * currentTrack.
 */
package com.galnetor.meditationapp;

public class StoreListing {
    /**
     * MainActivity.BuyItem passes this id to the store detail screen's purchase step, so it is
     * what identifies the item there.
     */
    private int itemId;
    private String heading;
    private String description;
    private String filename;
    private float price;
    private int version;
    private double filesize;
    private boolean shippedTrack;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public double getFilesize() {
        return filesize;
    }

    public void setFilesize(double filesize) {
        this.filesize = filesize;
    }

    public boolean isShippedTrack() {
        return shippedTrack;
    }

    public void setShippedTrack(boolean shippedTrack) {
        this.shippedTrack = shippedTrack;
    }
}
