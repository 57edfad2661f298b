// A small replacement of MPAndroidChart's Description, written for this app's calls; not the library.
package com.github.mikephil.charting.components;

/**
 * A text that LineChart draws in its bottom right corner. Empty text draws nothing.
 */
public class Description {
    /**
     * Starts empty; MPAndroidChart starts with "Description Label".
     */
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
