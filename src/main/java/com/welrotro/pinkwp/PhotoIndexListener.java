package com.welrotro.pinkwp;

/**
 * Told when a photo of the index is chosen.
 */
public interface PhotoIndexListener {
    void openContentActivity(int position);
}
