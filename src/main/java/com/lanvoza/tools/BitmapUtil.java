/*
 * Crops a bitmap to the smallest rectangle that holds every pixel differing from the given
 * background color. It reads all pixels into one row-major array, scans in from each of the four
 * sides to measure the margins, then copies that region into a new bitmap.
 */
package com.lanvoza.tools;

import android.graphics.Bitmap;

public class BitmapUtil {


    public static Bitmap cropBitmapToBoundingBox(Bitmap bitmap, int backgroundColor){
        final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();
        final int size = height * width;
        final int pixels[] = new int[size];
        int topMargin = 0, bottomMargin = 0, leftMargin = 0, rightMargin = 0;

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // The first non-background pixel in row order gives the top row, e.g. width 10 and first
        // hit at index 23 gives topMargin 2.
        for (int i = 0; i < size; i++) {
            if (pixels[i] != backgroundColor) {
                topMargin = i / width;
                break;
            }
        }

        // Walks each column top to bottom by stepping one row width; the first hit gives the left
        // column, and pushing j and i past their bounds ends both loops.
        for (int i = 0; i < width; i++) {
            for (int j = i; j < size; j += width) {
                if (pixels[j] != backgroundColor) {
                    leftMargin = j % width;
                    j = size; //exit
                    i = width;//exit
                }
            }
        }

        // (size-1-i)/width counts the full rows below the last hit, e.g. size 100, width 10, hit
        // at 76 gives 23/10 = 2.
        for (int i = size-1; i >=0; i--) {
            if (pixels[i] != backgroundColor) {
                bottomMargin = (size-1-i) / width;
                break;
            }
        }

        // The first width values of i sit in the last row, so columns are tried right to left and
        // the first hit is the rightmost one.
        for (int i = size-1; i >=0; i--) {
            for (int j = i; j >= 0; j -= width) {
                if (pixels[j] != backgroundColor) {
                    rightMargin = width - 1 - (j % width);
                    j = -1; //exit
                    i = -1; //exit
                }
            }
        }

        // If every pixel matches the background, all margins stay 0 and the full area is
        // requested.
        bitmap = Bitmap.createBitmap(bitmap, leftMargin, topMargin, width - leftMargin - rightMargin, height - topMargin -bottomMargin);
        return bitmap;
    }
}
