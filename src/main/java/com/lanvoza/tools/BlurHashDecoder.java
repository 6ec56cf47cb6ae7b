/*
 * Turns a BlurHash into an opaque ARGB bitmap: decode reads the base-83 header and colour
 * components, composeBitmap sums cosine-weighted components per pixel, and linearToSrgb packs each
 * channel. The shared INSTANCE holds no state but the two cosine caches, each locked on itself so
 * concurrent decodes can share them. Bad characters raise IllegalArgumentException inside, which
 * decode turns into null.
 */
package com.lanvoza.tools;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes a BlurHash string into a small bitmap used as placeholder while the real image loads.
 * The cosine tables depend only on the output size and the number of components, so they are
 * kept between calls when useCache is set.
 */
public final class BlurHashDecoder {

    public static final BlurHashDecoder INSTANCE = new BlurHashDecoder();

    private static final String LOGTAG = "IB-BlurHashDecoder";
    /**
     * Base-83 alphabet: the position of a character is its digit value in decode83.
     */
    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#$%*+,-.:;=?@[]^_{|}~";

    private final Map<String, double[]> cacheCosinesX = new HashMap<>();
    private final Map<String, double[]> cacheCosinesY = new HashMap<>();

    private BlurHashDecoder() {
    }

    /**
     * Returns null when the hash is malformed or the size is not positive.
     */
    public Bitmap decode(String blurHash, int width, int height, float punch, boolean useCache) {
        if (blurHash == null || blurHash.length() < 6 || width <= 0 || height <= 0) {
            return null;
        }
        try {
            int numCompEnc = decode83(blurHash, 0, 1);
            // The first character packs both counts as (x-1) + 9*(y-1); e.g. value 21 gives
            // numCompX 4 and numCompY 3.
            int numCompX = (numCompEnc % 9) + 1;
            int numCompY = (numCompEnc / 9) + 1;
            // One character of counts, one of max AC and four of DC, then two per further
            // component: 1+1+4+2*(n-1) = 4+2n, so 4x3 needs 28 characters.
            if (blurHash.length() != 4 + 2 * numCompX * numCompY) {
                Log.v(LOGTAG, "decode: invalid length " + blurHash.length());
                return null;
            }
            int maxAcEnc = decode83(blurHash, 1, 2);
            // One digit 0..82 maps to 1/166..83/166, about 0.006 to 0.5; punch then scales the
            // contrast.
            float maxAc = (maxAcEnc + 1) / 166f;
            float[][] colors = new float[numCompX * numCompY][];
            colors[0] = decodeDc(decode83(blurHash, 2, 6));
            for (int i = 1; i < colors.length; i++) {
                // AC components follow the 6 header characters, two each: component 1 at 6,
                // component 2 at 8.
                int from = 4 + i * 2;
                colors[i] = decodeAc(decode83(blurHash, from, from + 2), maxAc * punch);
            }
            return composeBitmap(width, height, numCompX, numCompY, colors, useCache);
        } catch (IllegalArgumentException e) {
            Log.v(LOGTAG, "decode: " + e.getMessage());
            return null;
        }
    }

    private int decode83(String str, int from, int to) {
        int result = 0;
        for (int i = from; i < to; i++) {
            int index = CHARS.indexOf(str.charAt(i));
            if (index == -1) {
                throw new IllegalArgumentException("invalid character " + str.charAt(i));
            }
            result = result * 83 + index;
        }
        return result;
    }

    private float[] decodeDc(int colorEnc) {
        // Unpacks r<<16 | g<<8 | b and converts each channel to linear light so components can be
        // summed.
        int r = colorEnc >> 16;
        int g = (colorEnc >> 8) & 255;
        int b = colorEnc & 255;
        return new float[]{srgbToLinear(r), srgbToLinear(g), srgbToLinear(b)};
    }

    private float srgbToLinear(int colorEnc) {
        float v = colorEnc / 255f;
        if (v <= 0.04045f) {
            return v / 12.92f;
        }
        return (float) Math.pow((v + 0.055f) / 1.055f, 2.4f);
    }

    private float[] decodeAc(int value, float maxAc) {
        // Each channel is a base-19 digit centred on 9: value 1272 = 3*361 + 9*19 + 18 gives r 3,
        // g 9, b 18, that is -6/9, 0 and 1 before squaring.
        int r = value / (19 * 19);
        int g = (value / 19) % 19;
        int b = value % 19;
        return new float[]{
                signedPow2((r - 9) / 9.0f) * maxAc,
                signedPow2((g - 9) / 9.0f) * maxAc,
                signedPow2((b - 9) / 9.0f) * maxAc
        };
    }

    private float signedPow2(float value) {
        return Math.copySign(value * value, value);
    }

    private Bitmap composeBitmap(int width, int height, int numCompX, int numCompY, float[][] colors, boolean useCache) {
        int[] imageArray = new int[width * height];
        double[] cosinesX = getCosines(useCache, cacheCosinesX, width, numCompX);
        double[] cosinesY = getCosines(useCache, cacheCosinesY, height, numCompY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float r = 0f;
                float g = 0f;
                float b = 0f;
                for (int j = 0; j < numCompY; j++) {
                    for (int i = 0; i < numCompX; i++) {
                        // Index i + numCompX*x matches the layout getCosines builds; colors is
                        // ordered by row, j*numCompX + i.
                        float basis = (float) (cosinesX[i + numCompX * x] * cosinesY[j + numCompY * y]);
                        float[] color = colors[j * numCompX + i];
                        r += color[0] * basis;
                        g += color[1] * basis;
                        b += color[2] * basis;
                    }
                }
                imageArray[x + width * y] = 0xFF000000 | (linearToSrgb(r) << 16) | (linearToSrgb(g) << 8) | linearToSrgb(b);
            }
        }
        return Bitmap.createBitmap(imageArray, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * cos(PI * pixel * component / size) for every pixel and component, indexed
     * component + numComp * pixel.
     */
    private double[] getCosines(boolean useCache, Map<String, double[]> cache, int size, int numComp) {
        String key = size + "*" + numComp;
        // Lookup and put are separate locked sections, so two threads may compute the same table;
        // both results are equal.
        if (useCache) {
            synchronized (cache) {
                double[] cached = cache.get(key);
                if (cached != null) {
                    return cached;
                }
            }
        }
        double[] cosines = new double[size * numComp];
        for (int pixel = 0; pixel < size; pixel++) {
            for (int comp = 0; comp < numComp; comp++) {
                cosines[comp + numComp * pixel] = Math.cos(Math.PI * pixel * comp / size);
            }
        }
        if (useCache) {
            synchronized (cache) {
                cache.put(key, cosines);
            }
        }
        return cosines;
    }

    private int linearToSrgb(float value) {
        // Clamps to 0..1 first, since summed components can overshoot; +0.5 rounds to nearest
        // before truncation.
        float v = Math.max(0f, Math.min(1f, value));
        if (v <= 0.0031308f) {
            return (int) (v * 12.92f * 255f + 0.5f);
        }
        return (int) ((1.055f * (float) Math.pow(v, 1 / 2.4f) - 0.055f) * 255f + 0.5f);
    }
}
