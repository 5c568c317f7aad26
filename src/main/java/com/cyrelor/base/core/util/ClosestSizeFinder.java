/*
 * Picks, from images keyed by "WIDTHxHEIGHT", the one best suited to a screen of the given width
 * and width-to-height ratio. It scores matching aspect first, then orientation, then covering the
 * width, then closeness in width.
 */
package com.cyrelor.base.core.util;

import java.util.Map;

public class ClosestSizeFinder {
    public static String pickClosestValue(Map<String, String> items, double ratio, double screenWidth) {
        if (items == null) {
            return null;
        }

        // For a positive width this is true exactly when ratio is below 1.
        boolean screenPortrait = screenWidth < (screenWidth / ratio);
        String closest = null;
        double closestScore = 0;

        // Identify highest scoring item.
        for (Map.Entry<String, String> item : items.entrySet()) {
            String[] parts = item.getKey().split("x");

            double width = Float.parseFloat(parts[0]);
            double height = Float.parseFloat(parts[1]);

            double distance = Math.abs(screenWidth - width); // Identifies best width
            boolean imagePortrait = width < height;

            // Weights 100, 10 and 1 rank the criteria strictly, since the distance score never
            // exceeds 1. For width 1080 and ratio 0.5625, "1080x1920" scores 100+10+1+1 = 112,
            // while "1200x1600" scores 0+10+1+1/121, about 11.01.
            double aspectScore = (Math.abs((width / height) - ratio) < 0.03) ? 100 : 0;
            double orientationScore = (screenPortrait==imagePortrait) ? 10 : 0;
            double widthScore = (width >= screenWidth) ? 1 : 0;
            double distanceScore = (distance != 0) ? (1 / (1 + distance)) : 1;

            double score = aspectScore + orientationScore + widthScore + distanceScore;

            // The strict comparison keeps the first of tied items. Every score is above 0, so any
            // non-empty map picks an entry.
            if (closestScore < score) {
                closestScore = score;
                closest = item.getValue();
            }
        }

        return closest;
    }
}
