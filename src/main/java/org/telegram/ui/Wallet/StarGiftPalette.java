/*
 * Derives display colours for gift artwork from backdrop colours, working in OKLab/OKLCh with its
 * own sRGB conversions and gamut fitting. writeBackdrop fills slots 10-13 (layer 0) and 14-17
 * (layer 1) of a float array with four 24-bit colours, or -1 when the backdrop is absent, and the
 * readers test those slots with "< 0". Slot 8 weights layer 1 against layer 0. adjustBackdrop
 * reads {hue shift, chroma factor, lightness factor} triples, the shape fromBackdrop returns, from
 * slots 0-2 and 3-5. Each public helper derives one colour per layer and blends the pair by slot
 * 8, while two LRU caches memoise the costly derivations.
 */
package org.telegram.ui.Wallet;

import android.graphics.Color;
import android.util.LruCache;

import graphics.ColorMath;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.OklchColors;

abstract class StarGiftPalette {

    /**
     * Four RGB triples that buildPalette copies into a layer's twelve tone slots when that layer
     * has no backdrop.
     */
    private static final float[] defaultTones = new float[]{
        0.017513232F, 0.2844959F, 1.2347647F,
        0.012535676F, 0.21663007F, 0.8356014F,
        0.02682078F, 0.40080056F, 2.4040875F,
        0.0032399998F, 0.171F, 0.47039998F
    };
    /**
     * Copied into a layer's three tint slots (30-32 or 33-35) by buildPalette when the layer has
     * no backdrop.
     */
    private static final float[] stopPositions = new float[]{0F, 0.47809F, 1F};

    /**
     * Keyed by the Integer colour that mixPattern returns inside getToneColor. The cached result
     * depends only on that colour and on constants, so the key fully determines the entry.
     */
    private static final LruCache toneCache = new LruCache<>(64);
    /**
     * Keyed by the string "primary:secondary:target" built in mixColors. At most 128 entries are
     * kept, and the least recently used entry is evicted first.
     */
    private static final LruCache blendCache = new LruCache<>(128);

    /**
     * Evaluated once during static initialisation, after the fields above. computeTone reads none
     * of those fields, so this ordering does not matter to it.
     */
    private final static int fallbackTone = computeTone();

    // Derives a colour for the given reference colour from two backdrop colours, cached by all three inputs.
    static int mixColors(int primary, int secondary, int target) {
        String key = primary + ":" + secondary + ":" + target;
        Integer cached = (Integer) blendCache.get(key);
        if (cached != null) return cached;
        // Only secondary and target are forced opaque. primary keeps its alpha, but the toOklab
        // calls below read only its RGB channels.
        int copper = 0xFF000000 | secondary;
        int steel = 0xFF000000 | target;
        float[] mid = toOklab(ColorMath.blend(copper, steel, 0.7f));
        float[] lhsCopper = toOklab(copper);
        float[] rhsSteel = toOklab(steel);
        float primaryL = toOklab(primary)[0];
        float lL = (lhsCopper[0] + rhsSteel[0]) / 2f;
        float neutralL = 0.6f;
        // Chroma weight taken from the mid colour, capped at 1 and floored at 0.15. Example: mid
        // chroma 0.05 gives 1.5*0.05/0.155 ≈ 0.48.
        float desatFactor = Math.min(1f, 1.5f * mid[1] / 0.155f);
        float desatMin = 0.15f;
        float desatScale = Math.max(desatMin, desatFactor);
        // Squared distance of the mid hue from 300°, measured in units of 38°. exp(-power) then
        // peaks at 1 when the hue is exactly 300°, giving a 1.18× chroma weight, and falls to
        // about 0.37 at 262° or 338°.
        double power = Math.pow(((float) ((360 + Math.toDegrees(mid[2])) % 360) - 300) / 38f, 2);
        float hueMatch = (float) Math.exp(-power);
        desatScale *= 1f + 0.18f * hueMatch;
        // Ramps from 0 when the average lightness is 0.6 or more up to 1 when it is 0.45 or less.
        // Example: lL = 0.5 gives 0.1/0.15 ≈ 0.67.
        float neutralPull = Math.max(0f, Math.min(1f, (neutralL - lL) / 0.15f));
        float blackL = toOklab(-16216082)[0];
        float whiteL = toOklab(-15291399)[0];
        float blackWhiteRange = whiteL - blackL;
        // Places primary's lightness on the scale between the two reference colours, where 0 is
        // the first and 1 the second, clamped to [-2, 3]. targetL then maps that same position
        // onto the target-to-secondary lightness span.
        float colorRatio = Math.max(-2, Math.min(3, (toOklab(primary)[0] - blackL) / blackWhiteRange));
        float targetL = (rhsSteel[0] - 0.02f) + colorRatio * (lhsCopper[0] - rhsSteel[0]);
        float finalL = primaryL + (targetL - primaryL) * neutralPull - hueMatch * 0.025f;
        float[] oklchTarget = rhsSteel;
        // For this one reference colour, the 0.399 pull below goes toward an even blend of the two
        // inputs rather than toward target alone.
        if (primary == -15291399) {
            oklchTarget = toOklab(ColorMath.blend(copper, steel, 0.5f));
        }
        // Lightness, chroma and hue are each moved 39.9% of the way toward oklchTarget. Index 1 of
        // that array is chroma and index 2 is hue, because toOklab returns polar values.
        float shift = 0.399f;
        finalL += (oklchTarget[0] - finalL) * shift;
        float vibrancy = 1.1f;
        float targetC = lhsCopper[1] * 1.2f;
        float refC = 0.173f;
        float copperC = lhsCopper[1];
        float preC = Math.min(desatScale * toOklab(primary)[1], targetC * (toOklab(primary)[1] / refC));
        float finalC = preC * (1f - neutralPull) + (copperC * vibrancy) * neutralPull;
        finalC += (oklchTarget[1] - finalC) * shift;
        float H = mid[2];
        float dH = oklchTarget[2];
        // atan2(sin d, cos d) wraps the hue difference into (-π, π], so the pull takes the shorter
        // way around the hue circle.
        float hRad = H + (float) Math.atan2(Math.sin(dH - H), Math.cos(dH - H)) * shift;
        // Rises from 0 to 1 as mid chroma goes from 0.06 to 0.115, then falls back to 0 between
        // 0.125 and 0.14. Example: chroma 0.1 gives 0.04/0.055 ≈ 0.73 times 1, so about 0.73.
        float vivfy = Math.max(0f, Math.min(1f, (mid[1] - 0.06f) / 0.055f)) * (1f - Math.max(0f, Math.min(1f, (mid[1] - 0.125f) / 0.015f)));
        power = Math.pow(((Math.toDegrees(hRad) % 360 + 360) % 360 - 70) / 35, 2);
        hueMatch = (float) Math.exp(-power);
        // Boosts chroma by up to 35% for moderately saturated mixes. A second bell centred at 70°,
        // 35° wide, cuts that boost by up to three quarters and also darkens slightly.
        finalC *= 1f + 0.35f * vivfy * (1f - 0.75f * hueMatch);
        finalL -= hueMatch * 0.025f;
        float maxC = Math.max(lhsCopper[1], rhsSteel[1]) * 1.3f;
        maxC *= (1f - hueMatch * 0.15f);
        float chromatic = 0.8f;
        // This is a soft cap: chroma above maxC keeps only 20% of its excess, so 0.30 against a
        // cap of 0.20 becomes 0.22.
        if (finalC > maxC && maxC > 0f) {
            finalC += (maxC - finalC) * chromatic;
        }
        finalL = Math.max(0.05f, Math.min(0.97f, finalL));
        // oklabToRgb may lower the chroma further until the colour fits the sRGB gamut. The colour
        // is cached before it is returned.
        int baseColor = oklabToRgb(finalL, finalC, hRad);
        blendCache.put(key, baseColor);
        return baseColor;
    }

    static int blendStops(int primary, float[] palette) {
        // pIdx 0 and 3 select layer 0 and layer 1: adjustBackdrop maps them to colour slots 10 and
        // 14 and to triples 0-2 and 3-5.
        return ColorMath.blend(adjustBackdrop(primary, palette, 0), adjustBackdrop(primary, palette, 3), palette[8]);
    }

    static int adjustBackdrop(int gradColor, float[] p, int pIdx) {
        // pIdx 0 gives slot 10 and pIdx 3 gives slot 14. Other values of pIdx would not line up
        // with those layer blocks.
        int toneTgtIdx = 10 + (pIdx / 3) * 4;
        if (p.length >= 18 && p[toneTgtIdx] >= 0) {
            // known gradient colours are replaced by one of the four stored backdrop colours
            int targetColor = gradColor & 0xFFFFFF;
            int channelIndex;
            // Specific RGB values pick one of the layer's four stored colours. Any other value
            // picks the fourth colour, slot +3.
            if (targetColor == 165332) {
                channelIndex = 2;
            } else if (targetColor == 29132 || targetColor == 561134) {
                channelIndex = 1;
            } else if (targetColor == 2267888 || targetColor == 1485817) {
                channelIndex = 0;
            } else {
                channelIndex = 3;
            }
            int targetRgb = (int) p[toneTgtIdx + channelIndex];
            // The input's alpha is kept, and the stored colour supplies only the RGB.
            return (Color.alpha(gradColor) << 24) | (targetRgb & 0xFFFFFF);
        }
        // {0, 1, 1} is the identity triple that fromBackdrop returns for a null backdrop, so the
        // colour is returned untouched.
        if (p[pIdx] == 0 && p[pIdx + 1] == 1 && p[pIdx + 2] == 1) {
            return gradColor;
        }
        // otherwise shift hue and scale chroma and lightness by the stored factors
        double[] oklchCopy = OklchColors.oklabToOklch(OklchColors.linearToOklab(OklchColors.colorToLinear(gradColor)));
        double lOriginal = oklchCopy[0];
        // A colour already at lightness 0.8 or above is never scaled below 0.8. Darker colours
        // have no floor.
        double baseClipL = lOriginal >= 0.8 ? 0.8 : 0;
        double tiltedL = lOriginal * p[pIdx + 2];
        oklchCopy[0] = Math.max(baseClipL, tiltedL);
        double chlVal = oklchCopy[1];
        oklchCopy[1] = chlVal * p[pIdx + 1];
        // OklchColors gives NaN hue for achromatic colours. Using 0 here stops the NaN from
        // spreading into the RGB result.
        if (Double.isNaN(oklchCopy[2])) oklchCopy[2] = 0;
        // The stored shift is in radians, as fromBackdrop produces it, while OklchColors hues are
        // in degrees.
        oklchCopy[2] = oklchCopy[2] + Math.toDegrees(p[pIdx]);
        // gamutClip lowers chroma in oklchCopy itself. The array was created locally above, so no
        // caller's data changes.
        double[] finalLinearRgb = gamutClip(oklchCopy, 1);
        return ColorMath.withAlpha(OklchColors.srgbToColor(OklchColors.linearToSrgb(finalLinearRgb)), Color.alpha(gradColor));
    }

    static int pickAccent(int patternBgColor, float[] palette) {
        int textColor;
        // The fallback accent depends only on whether the pattern colour equals this reference
        // colour.
        if (patternBgColor == -16216082) {
            textColor = -14456619;
        } else {
            textColor = -14184457;
        }
        if (palette == null || palette.length < 18) {
            return textColor;
        }
        // A layer whose centre slot holds -1 from writeBackdrop uses the fallback accent instead
        // of a mixed one. Otherwise its centre and edge colours feed mixColors.
        int firstAccent = palette[10] < 0 ? textColor : mixColors(patternBgColor, (int) palette[10], (int) palette[11]);
        int secondAccent = palette[14] < 0 ? textColor : mixColors(patternBgColor, (int) palette[14], (int) palette[15]);
        return ColorMath.blend(firstAccent, secondAccent, palette[8]);
    }

    static int getGradientColor(float[] palette) {
        int firstTone = getToneColor(palette, 0);
        int secondTone = getToneColor(palette, 1);
        // Without a full palette the weight is 0, and both tones are fallbackTone anyway.
        float ratio = palette == null || palette.length < 18 ? 0 : palette[8];
        return ColorMath.blend(firstTone, secondTone, ratio);
    }

    // Finds a colour with the backdrop's hue whose luminance keeps the same contrast as the fallback tone.
    private static int getToneColor(float[] palette, int index) {
        int base = index * 4;
        int toneIdx = 10 + base;
        if (palette == null || palette.length < 18 || palette[toneIdx] < 0) {
            return fallbackTone;
        }
        int colorSource = (int) palette[toneIdx];
        int colorHolder = (int) palette[toneIdx + 1];
        // The layer's hue is applied to a fixed reference colour. The result is both the colour
        // being toned and the cache key.
        int blendResult = mixPattern(-16216082, colorSource, colorHolder);
        Integer cachedColor = (Integer) toneCache.get(blendResult);
        if (cachedColor != null) return cachedColor;
        float[] oklabData = toOklab(blendResult);
        float colorBrightness = relativeLuminance(-16216082);
        float targetBrightness = relativeLuminance(fallbackTone);
        // WCAG-style contrast ratio, (Y+0.05)/(Y+0.05), between the reference colour and
        // fallbackTone. The target below gives the blended colour that same ratio.
        float contrastRatio = (colorBrightness + 0.05f) / (targetBrightness + 0.05f);
        float blendedBrightness = relativeLuminance(blendResult);
        // Example: ratio 2 and blended luminance 0.2 give 0.25/2 - 0.05 = 0.075.
        float finalBrightness = (blendedBrightness + 0.05f) / contrastRatio - 0.05f;
        // Targets near zero or negative would push the search to black, so 30% of the blended
        // luminance is used instead.
        if (finalBrightness < 0.004f) {
            finalBrightness = blendedBrightness * 0.3f;
        }
        float brightnessPivot = 0.1f;
        // Chroma 0.1 or more gives full saturation. Lower chroma gives a proportional share of
        // whatever chroma each tested lightness allows.
        float targetSaturation = Math.min(1, oklabData[1] / brightnessPivot);
        targetSaturation = Math.max(0f, targetSaturation);
        float lowerBound = 0f;
        float upperBound = 1f;
        int maxIterations = 18;
        // binary search on lightness for the target luminance
        for (int iterationStep = 0; iterationStep < maxIterations; iterationStep++) {
            float searchLightness = (lowerBound + upperBound) / 2f;
            float chromaBound = findMaxChroma(searchLightness, oklabData[2]);
            float searchSaturation = chromaBound * targetSaturation;
            int rgbSearchResult = oklabToRgb(searchLightness, searchSaturation, oklabData[2]);
            float finalSearchBrightness = relativeLuminance(rgbSearchResult);
            if (finalSearchBrightness < finalBrightness) {
                lowerBound = searchLightness;
            } else {
                upperBound = searchLightness;
            }
        }
        float finalLightness = (lowerBound + upperBound) / 2;
        float finalChromaBound = findMaxChroma(finalLightness, oklabData[2]) * targetSaturation;
        int finalToneColor = oklabToRgb(finalLightness, finalChromaBound, oklabData[2]);
        toneCache.put(blendResult, finalToneColor);
        return finalToneColor;
    }

    static int blendSolid(int firstColor, int secondColor) {
        int opaqueC1 = 0xFF000000 | firstColor;
        int opaqueC2 = 0xFF000000 | secondColor;
        // Weight 0.2 applies to both the default stop colours and the stored ones in getStopColor.
        return ColorMath.blend(opaqueC1, opaqueC2, 0.2f);
    }

    static int getBackgroundColor(float[] palette) {
        if (palette == null || palette.length < 18) {
            // A missing or short palette yields the default blend from getStopColor.
            return getStopColor(null, 0);
        }
        int leftColor = getStopColor(palette, 0);
        int rightColor = getStopColor(palette, 1);
        return ColorMath.blend(leftColor, rightColor, palette[8]);
    }

    static int getStopColor(float[] palette, int pos) {
        int base = pos * 4;
        // A layer with no backdrop falls back to a fixed blend of two default colours.
        if (palette == null || palette.length < 18 || palette[base + 10] < 0) {
            int defaultSolidA = -16611884;
            int defaultSolidB = -16748084;
            return ColorMath.blend(defaultSolidA, defaultSolidB, 0.2f);
        }
        // The layer's third stored colour (slot +2) is blended with its second (slot +1). The
        // first and fourth are not used here.
        int activeColor = (int) palette[base + 12];
        int passiveColor = (int) palette[base + 11];
        return blendSolid(activeColor, passiveColor);
    }

    static int applyBackdrop(int targetColor, float[] backdropPalette) {
        int resultingColor = targetColor;
        if (backdropPalette != null && backdropPalette.length >= 18) {
            int[] mixResults = new int[2];
            for (int matrixIndex = 0; matrixIndex < 2; matrixIndex++) {
                int base = matrixIndex * 4 + 10;
                // A layer without a backdrop contributes the unchanged target, so blending with it
                // only dilutes the other layer.
                if (backdropPalette[base] < 0) {
                    mixResults[matrixIndex] = targetColor;
                    continue;
                }
                int colorCenter = (int) backdropPalette[base];
                int colorEdge = (int) backdropPalette[base + 1];
                mixResults[matrixIndex] = mixPattern(targetColor, colorCenter, colorEdge);
            }
            int finalMixedBase = ColorMath.blend(mixResults[0], mixResults[1], backdropPalette[8]);
            resultingColor = finalMixedBase;
        }
        return resultingColor;
    }

    static int clampToRange(int srgb, float lMin, float lMax) {
        float[] oklabValues = toOklab(srgb);
        float oklabLightness = oklabValues[0];
        // Colours already inside the range keep their exact RGB and alpha.
        if (oklabLightness >= lMin && oklabLightness <= lMax) {
            return srgb;
        }
        float clampedOffset = Math.max(lMin, Math.min(lMax, oklabLightness));
        int normalizedClamped = oklabToRgb(clampedOffset, oklabValues[1], oklabValues[2]);
        // oklabToRgb returns an opaque colour, so its alpha is dropped and the input's alpha
        // restored.
        normalizedClamped &= 0x00FFFFFF;
        return (srgb & 0xFF000000) | normalizedClamped;
    }

    /**
     * Despite its name, this writes three per-channel weights rather than OKLCh values, filling
     * slots start..start+2.
     */
    private static void writeOklch(int sourceColor, float[] targetArray, int arrayStartIndex) {
        float normalizedRed = ((sourceColor >> 16) & 0xFF) / 255f;
        float normalizedGreen = ((sourceColor >> 8) & 0xFF) / 255f;
        float normalizedBlue = (sourceColor & 0xFF) / 255f;
        float calculatedMin = Math.min(normalizedRed, Math.min(normalizedGreen, normalizedBlue));
        float calculatedMax = Math.max(normalizedRed, Math.max(normalizedGreen, normalizedBlue));
        float calculatedChroma = calculatedMax - calculatedMin;
        // Luma uses Rec. 709 weights on the gamma-encoded channels as given.
        float calculatedLuma = normalizedRed * 0.2126f + normalizedGreen * 0.7152f + normalizedBlue * 0.0722f;
        // Greys give chroma 0, so all three outputs equal the luma. Chroma 0.15 or more gives pure
        // channel ratios. Example: pure red (1, 0, 0) gives (1, 0, 0).
        float chromaBlend = Math.min(1f, calculatedChroma / 0.15f);
        // The guards avoid 0/0 for greys, where max equals min.
        float redRatio = calculatedChroma > 0 ? (normalizedRed - calculatedMin) / calculatedChroma : 0f;
        float greenRatio = calculatedChroma > 0 ? (normalizedGreen - calculatedMin) / calculatedChroma : 0f;
        float blueRatio = calculatedChroma > 0 ? (normalizedBlue - calculatedMin) / calculatedChroma : 0f;
        targetArray[arrayStartIndex] = calculatedLuma + (redRatio - calculatedLuma) * chromaBlend;
        targetArray[arrayStartIndex + 1] = calculatedLuma + (greenRatio - calculatedLuma) * chromaBlend;
        targetArray[arrayStartIndex + 2] = calculatedLuma + (blueRatio - calculatedLuma) * chromaBlend;
    }

    private static int toSrgbByte(float linValue) {
        // Out-of-range linear values are clamped before encoding, so gamut overshoot becomes
        // channel saturation.
        float normalized = Math.max(0f, Math.min(1f, linValue));
        float compressed;
        if (normalized <= 0.0031308f) {
            compressed = 12.92f * normalized;
        } else {
            compressed = 1.055f * (float) Math.pow(normalized, 1.0 / 2.4) - 0.055f;
        }
        // Adding 0.5 rounds to the nearest byte, and the final clamp bounds the result to 0..255.
        int finalValue = (int) ((compressed * 255f) + 0.5f);
        return Math.max(0, Math.min(255, finalValue));
    }

    // Lowers chroma until the colour fits into [0, upperBound] on every channel, at most 40 times.
    private static double[] gamutClip(double[] oklchVals, double upperBound) {
        // Each failing pass keeps 95% of the chroma. After 40 passes about 0.95^40 ≈ 0.13 of the
        // original remains.
        int maxIterations = 40;
        double[] linearRgbVals = null;
        for (int frameIndex = 0; frameIndex < maxIterations; frameIndex++) {
            linearRgbVals = OklchColors.oklchToLinear(oklchVals);
            double currentRed = linearRgbVals[0];
            double currentGreen = linearRgbVals[1];
            double currentBlue = linearRgbVals[2];
            if (currentRed >= 0 && currentGreen >= 0 && currentBlue >= 0 && currentRed <= upperBound && currentGreen <= upperBound && currentBlue <= upperBound) {
                return linearRgbVals;
            }
            double chromaReduction = 0.95;
            // This changes the caller's array, so the chroma the caller holds afterwards is the
            // reduced one.
            oklchVals[1] *= chromaReduction;
        }
        // If chroma reduction alone cannot bring the colour into range, the last conversion is
        // returned even though it is still outside.
        return linearRgbVals;
    }

    private static float relativeLuminance(int rgb) {
        // Relative luminance uses Rec. 709 coefficients on linearised channels. Alpha is ignored.
        return 0.2126f * linearChannel(rgb, 16) + 0.7152f * linearChannel(rgb, 8) + 0.0722f * linearChannel(rgb, 0);
    }

    /**
     * Bisects chroma in [0, 0.5] for 18 steps at fixed lightness and hue. It returns the largest
     * chroma seen with every channel strictly in [0, 1], or 0 if none passed.
     */
    private static float findMaxChroma(float l, float hRad) {
        float minBound = 0;
        float maxBound = 0.5f;
        for (int iteration = 0; iteration < 18; iteration++) {
            float middleBound = (minBound + maxBound) / 2f;
            float[] linearRgbColor = oklabToLinear(l, middleBound, hRad);
            boolean outR = linearRgbColor[0] < 0 || linearRgbColor[0] > 1;
            boolean outG = linearRgbColor[1] < 0 || linearRgbColor[1] > 1;
            boolean outB = linearRgbColor[2] < 0 || linearRgbColor[2] > 1;
            if (outR || outG || outB) {
                maxBound = middleBound;
            } else {
                minBound = middleBound;
            }
        }
        return minBound;
    }

    static float[] toLchRadians(int payload) {
        double[] calculatedOklch = OklchColors.oklabToOklch(OklchColors.linearToOklab(OklchColors.colorToLinear(payload)));
        // NaN hue from an achromatic colour becomes 0. The result is then converted from degrees
        // to radians to match toOklab.
        double safeHue = Double.isNaN(calculatedOklch[2]) ? 0.0 : calculatedOklch[2];
        return new float[]{(float) calculatedOklch[0], (float) calculatedOklch[1], (float) Math.toRadians(safeHue)};
    }

    static float getLightness(int color) {
        float[] oklab = toOklab(color);
        return oklab[0];
    }

    private static float linearize(float c) {
        // Inverse of the sRGB transfer curve, with the linear segment below 0.04045.
        return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4);
    }

    private static float linearChannel(int color, int bitOffset) {
        // bitOffset 16, 8 or 0 selects red, green or blue.
        int rawChannel = (color >> bitOffset) & 0xFF;
        float normalized = rawChannel / 255f;
        return normalized <= 0.04045f ? normalized / 12.92f : (float) Math.pow((normalized + 0.055f) / 1.055f, 2.4);
    }

    // Searches hues within 15 degrees of the base colour for the one allowing the most chroma.
    private static int computeTone() {
        int decorationColor = -16748084;
        float[] labColor = toOklab(decorationColor);
        // The base colour's lightness is reduced to about 88% before the hue search.
        float tonePurity0 = 0.876903f;
        float toneL = labColor[0] * tonePurity0;
        float toneH = labColor[2];
        float maxTonePurity = findMaxChroma(toneL, toneH);
        float bestHue = toneH;
        // Tries 31 whole-degree offsets. A hue replaces the best only if it allows more than 0.002
        // extra chroma, so near-ties keep the earlier winner.
        for (int hueShift = -15; hueShift <= 15; hueShift++) {
            float shiftedHue = toneH + (float) Math.toRadians(hueShift);
            float shiftedPurity = findMaxChroma(toneL, shiftedHue);
            float purityTolerance = 0.002f;
            if (shiftedPurity > maxTonePurity + purityTolerance) {
                maxTonePurity = shiftedPurity;
                bestHue = shiftedHue;
            }
        }
        float hueBlendFactor = 0.723f;
        // The hue moves 72.3% of the way toward the best hue found, and the chroma is then the
        // maximum that fits at that hue.
        float finalHue = toneH + (bestHue - toneH) * hueBlendFactor;
        float tonePurity1 = findMaxChroma(toneL, finalHue);
        return oklabToRgb(toneL, tonePurity1, finalHue);
    }

    // Layout: 0-23 tones of both layers, 24-27 copied from input, 28-29 layer weights,
    // 30-35 tint colours, 36-41 stop colours.
    static float[] buildPalette(float[] p) {
        // Returned as a fresh 42-slot array that p is only read from.
        float[] paletteResult = new float[42];
        for (int layerIndex = 0; layerIndex < 2; layerIndex++) {
            int colorIdx = 10 + layerIndex * 4;
            // Each layer is tested separately, so one layer can take the defaults while the other
            // is derived.
            if (p.length < 18 || p[colorIdx] < 0) {
                System.arraycopy(defaultTones, 0, paletteResult, layerIndex * 12, 12);
                paletteResult[28 + layerIndex] = 1.0f;
                System.arraycopy(stopPositions, 0, paletteResult, 30 + layerIndex * 3, 3);
                continue;
            }
            // Weight 0.6 for a present layer, compared with 1.0 for a default one.
            paletteResult[28 + layerIndex] = 0.6f;
            writeOklch((int) p[colorIdx], paletteResult, 30 + layerIndex * 3);
            int activeLayerColor = (int) p[colorIdx];
            int passiveLayerColor = (int) p[colorIdx + 1];
            // The layer's hue is applied to both reference colours. Their linear channels, scaled
            // by 0.73, fill the tone slots.
            int blackBase = mixPattern(-16216082, activeLayerColor, passiveLayerColor);
            int whiteBase = mixPattern(-15291399, activeLayerColor, passiveLayerColor);
            for (int channelShift = 0; channelShift < 3; channelShift++) {
                int bitPosition = 16 - channelShift * 8;
                float normalizedBlack = linearChannel(blackBase, bitPosition);
                float normalizedWhite = linearChannel(whiteBase, bitPosition);
                float scaleOffset = 0.73f;
                normalizedBlack = normalizedBlack * scaleOffset;
                normalizedWhite = normalizedWhite * scaleOffset;
                int layerBox = layerIndex * 12;
                // Per layer, slots 0-2 hold the average of the two bases, 3-5 and 9-11 the first
                // base, and 6-8 the second base.
                paletteResult[layerBox + channelShift] = (normalizedBlack + normalizedWhite) / 2f;
                paletteResult[layerBox + 3 + channelShift] = normalizedBlack;
                paletteResult[layerBox + 6 + channelShift] = normalizedWhite;
                paletteResult[layerBox + 9 + channelShift] = normalizedBlack;
            }
        }
        for (int outputLayer = 0; outputLayer < 2; outputLayer++) {
            // Stop colours are stored as gamma-encoded 0..1 channels, not linearised ones.
            int activeStop = getStopColor(p, outputLayer);
            int baseTarget = 36 + outputLayer * 3;
            paletteResult[baseTarget] = ((activeStop >> 16) & 0xFF) / 255f;
            paletteResult[baseTarget + 1] = ((activeStop >> 8) & 0xFF) / 255f;
            paletteResult[baseTarget + 2] = (activeStop & 0xFF) / 255f;
        }
        // Copies input slots 6-9 to output 24-27. This includes slot 8, the layer weight.
        System.arraycopy(p, 6, paletteResult, 24, 4);
        return paletteResult;
    }

    // Returns {hue shift, chroma factor, lightness factor} for the backdrop.
    static float[] fromBackdrop(TL_stars.starGiftAttributeBackdrop b) {
        // The identity triple, which adjustBackdrop returns unchanged.
        if (b == null) {
            return new float[]{0f, 1f, 1f};
        }
        int variedColor = 0xFF000000 | b.center_color;
        int accentColor = 0xFF000000 | b.edge_color;
        int centerColor = ColorMath.blend(variedColor, accentColor, 0.5f);
        float[] oklchColor = toLchRadians(centerColor);
        float[] targetRadians = toLchRadians(-16216082);
        // The same 300°/38° hue bell and chroma weighting as in mixColors and mixPattern, applied
        // here to an even blend of the centre and edge colours.
        float safeHue = (float) ((360 + Math.toDegrees(oklchColor[2])) % 360);
        float hueCenter = 300f;
        float hueSpread = 38f;
        float hueDelta = safeHue - hueCenter;
        float hueWeight = hueDelta / hueSpread;
        double squaredWeight = Math.pow(hueWeight, 2.0);
        float exponentialWeight = (float) Math.exp(-squaredWeight);
        float rawChromaRatio = 1.5f * oklchColor[1] / 0.155f;
        float clippedChromaRatio = Math.min(1f, rawChromaRatio);
        float minimumChromaRatio = 0.15f;
        float baseChromaWeight = Math.max(minimumChromaRatio, clippedChromaRatio);
        float boostFactor = 0.18f;
        float loweredChromaWeight = baseChromaWeight * (1f + boostFactor * exponentialWeight);
        float edgeChromaWeight = 0.173f;
        float weightedMultiplier = 1.2f;
        // Caps the chroma factor at 1.2 times the centre colour's chroma divided by 0.173.
        float maxEdgeChromaWeight = toLchRadians(b.center_color)[1] * weightedMultiplier / edgeChromaWeight;
        float finalChromaWeight = Math.min(loweredChromaWeight, maxEdgeChromaWeight);
        float darknessOffset = 0.15f;
        float lightnessThreshold = 0.6f;
        // Only mixes darker than 0.6 lightness move their lightness factor away from 1, reaching
        // full effect at 0.45.
        float darknessFactor = Math.max(0f, Math.min(1f, (lightnessThreshold - oklchColor[0]) / darknessOffset));
        float minPivotL = 0.1f;
        float offsetPivotL = 0.02f;
        // Example: mix lightness 0.5 gives a pivot of 0.48, divided by the reference colour's
        // lightness and then reduced by 1.
        float targetPivotL = Math.max(minPivotL, oklchColor[0] - offsetPivotL);
        float pivotDivisor = targetRadians[0];
        float pivotRatio = targetPivotL / pivotDivisor - 1f;
        float finalPivotRatio = 1f + (pivotRatio * darknessFactor);
        float hueShiftFactor = 0.025f;
        float lightnessCalibration = exponentialWeight * hueShiftFactor;
        float targetPivotWeight = finalPivotRatio - lightnessCalibration;
        // Hue shift in radians relative to the reference colour, then the chroma factor and
        // lightness factor. This matches the {shift, chroma, lightness} order that adjustBackdrop
        // reads.
        return new float[]{
            oklchColor[2] - targetRadians[2],
            finalChromaWeight,
            targetPivotWeight
        };
    }

    // Returns {L, C, h in radians}.
    private static float[] toOklab(int srgb) {
        // Alpha is ignored. The matrices map linear sRGB to LMS and, after cube roots, to OKLab.
        float linearRed = linearize(Color.red(srgb) / 255f);
        float linearGreen = linearize(Color.green(srgb) / 255f);
        float linearBlue = linearize(Color.blue(srgb) / 255f);
        float lMix = 0.41222146f * linearRed + 0.53633255f * linearGreen + 0.051445995f * linearBlue;
        float mMix = 0.2119035f * linearRed + 0.6806995f * linearGreen + 0.10739696f * linearBlue;
        float sMix = 0.08830246f * linearRed + 0.28171885f * linearGreen + 0.6299787f * linearBlue;
        float lCubedRoot = (float) Math.cbrt(lMix);
        float mCubedRoot = (float) Math.cbrt(mMix);
        float sCubedRoot = (float) Math.cbrt(sMix);
        float computedL = 0.21045426f * lCubedRoot + 0.7936178f * mCubedRoot - 0.004072047f * sCubedRoot;
        float rawA = 1.9779985f * lCubedRoot - 2.4285922f * mCubedRoot + 0.4505937f * sCubedRoot;
        float rawB = 0.025904037f * lCubedRoot + 0.78277177f * mCubedRoot - 0.80867577f * sCubedRoot;
        // Rectangular a, b become polar chroma and a hue in (-π, π] radians.
        float computedC = (float) Math.hypot(rawA, rawB);
        float computedH = (float) Math.atan2(rawB, rawA);
        return new float[]{computedL, computedC, computedH};
    }

    private static float[] oklabToLinear(float L, float C, float h) {
        // Polar values are converted back to a, b. The output is linear sRGB and may lie outside
        // [0, 1].
        float labA = C * (float) Math.cos(h);
        float labB = C * (float) Math.sin(h);
        float lMix = L + 0.39633778f * labA + 0.21580376f * labB;
        float mMix = L - 0.105561346f * labA - 0.06385417f * labB;
        float sMix = L - 0.08948418f * labA - 1.2914855f * labB;
        float lCubed = lMix * lMix * lMix;
        float mCubed = mMix * mMix * mMix;
        float sCubed = sMix * sMix * sMix;
        return new float[]{
            4.0767417f * lCubed - 3.3077116f * mCubed + 0.23096994f * sCubed,
            -1.268438f * lCubed + 2.6097574f * mCubed - 0.34131938f * sCubed,
            -0.0041960864f * lCubed - 0.7034186f * mCubed + 1.7076147f * sCubed
        };
    }

    private static int oklabToRgb(float L, float C, float h) {
        float adjustedChroma = C;
        float[] linearColor = oklabToLinear(L, adjustedChroma, h);
        boolean checksOutOfGamut = isOutOfGamut(linearColor);
        int remainingGamutChecks = 40;

        // Up to 40 extra passes, each keeping 95% of the chroma. Whatever still overshoots is
        // clamped per channel in toSrgbByte.
        while (checksOutOfGamut && remainingGamutChecks-- > 0) {
            adjustedChroma *= 0.95f;
            linearColor = oklabToLinear(L, adjustedChroma, h);
            checksOutOfGamut = isOutOfGamut(linearColor);
        }

        int srgbRed = toSrgbByte(linearColor[0]);
        int srgbGreen = toSrgbByte(linearColor[1]);
        int srgbBlue = toSrgbByte(linearColor[2]);
        // Always opaque: callers that need alpha reapply it.
        return Color.rgb(srgbRed, srgbGreen, srgbBlue);
    }

    private static boolean isOutOfGamut(float[] rgb) {
        // A 0.001 tolerance on both ends, looser than findMaxChroma's strict [0, 1] check.
        float gamutTolerance = 0.001f;
        float gamutEnvelope = 1.001f;

        float[] checkedColors = rgb;
        for (float colorChannel : checkedColors) {
            boolean isBelowRange = colorChannel < -gamutTolerance;
            boolean isAboveRange = colorChannel > gamutEnvelope;
            if (isBelowRange || isAboveRange) return true;
        }
        return false;
    }

    static void writeBackdrop(float[] palette, int layer, TL_stars.starGiftAttributeBackdrop backdrop) {
        int base = layer * 4;
        // Masking to 24 bits keeps each value at or below 2^24 - 1, which a float holds exactly,
        // so readers' (int) casts recover the colour. -1 marks an absent backdrop.
        palette[base + 10] = backdrop == null ? -1 : backdrop.center_color & 0xFFFFFF;
        palette[base + 11] = backdrop == null ? -1 : backdrop.edge_color & 0xFFFFFF;
        palette[base + 12] = backdrop == null ? -1 : backdrop.pattern_color & 0xFFFFFF;
        palette[base + 13] = backdrop == null ? -1 : backdrop.text_color & 0xFFFFFF;
    }

    // Recolours the pivot colour with the hue of the two backdrop colours.
    static int mixPattern(int pivot, int sampleA, int sampleB) {
        int mixedResult;
        int opaqueB = 0xFF000000 | sampleA;
        int opaqueG = 0xFF000000 | sampleB;
        // Hue and chroma weighting come from an even blend of the two samples. The result's hue is
        // always that blend's hue.
        int preBlend = ColorMath.blend(opaqueB, opaqueG, 0.5f);
        float[] blendedLab = toOklab(preBlend);
        float blendedHue = blendedLab[2];
        float hueOffset = (float) ((360 + Math.toDegrees(blendedHue)) % 360);
        float hueSensitivity = 300f;
        float hueRange = 38f;
        float hueDiff = hueOffset - hueSensitivity;
        float normalizedHueDiff = hueDiff / hueRange;
        double hueImpactCurve = Math.pow(normalizedHueDiff, 2.0);
        float hueWeight = (float) Math.exp(-hueImpactCurve);
        float chromaIntensity = 1.5f * blendedLab[1];
        float chromaNormalization = 0.155f;
        float normalizedChroma = chromaIntensity / chromaNormalization;
        float clampedChroma = Math.min(1f, normalizedChroma);
        float chromaFloor = 0.15f;
        float baseChromaCurve = Math.max(chromaFloor, clampedChroma);
        float hueEmphasis = 0.18f;
        float hueAdjustedChroma = baseChromaCurve * (1f + hueEmphasis * hueWeight);

        float[] baseLabA = toOklab(opaqueB);
        float[] baseLabB = toOklab(opaqueG);
        float baseAvgL = (baseLabA[0] + baseLabB[0]) / 2f;
        float darkThreshold = 0.6f;
        float darkScale = 0.15f;
        float darknessScore = Math.max(0f, Math.min(1f, (darkThreshold - baseAvgL) / darkScale));

        // Both constants have magnitudes below 2^24, so storing them in floats and casting back to
        // int is exact.
        float blackColor = -16216082;
        float whiteColor = -15291399;

        float blackLabL = toOklab((int) blackColor)[0];
        float whiteLabL = toOklab((int) whiteColor)[0];

        float[] pivotLab = toOklab(pivot);
        float pivotSpread = whiteLabL - blackLabL;
        float pivotDelta = pivotLab[0] - blackLabL;
        float rawPivotFactor = pivotDelta / pivotSpread;
        float clampedPivotFactor = Math.max(-2f, Math.min(3f, rawPivotFactor));

        float calculateMax = 0.02f;
        // Maps pivot's position between the two reference lightnesses onto the span from sampleB's
        // to sampleA's lightness, offset by -0.02.
        float targetL = (baseLabB[0] - calculateMax) + clampedPivotFactor * (baseLabA[0] - baseLabB[0]);
        float maxLimit = 0.97f;
        float minLimit = 0.05f;

        float targetChroma = baseLabA[1];
        float yieldBoost = 1.2f;
        float safeYieldChroma = targetChroma * yieldBoost;

        float fixedChromaRatio = 0.173f;
        float basePivotChroma = pivotLab[1];
        float pivotBasePreYield = basePivotChroma / fixedChromaRatio;

        float pivotCapChroma = safeYieldChroma * pivotBasePreYield;
        // Chroma is the smaller of the hue-weighted pivot chroma and 1.2 × sampleA chroma × pivot
        // chroma / 0.173.
        float constrainedPivotChroma = Math.min(hueAdjustedChroma * pivotLab[1], pivotCapChroma);

        float pivotTransferRatio = 1.1f;
        float distributedPivotChroma = pivotTransferRatio * baseLabA[1];
        float reverseDarkRatio = 1f - darknessScore;
        float residualPivotChroma = reverseDarkRatio * constrainedPivotChroma;
        float darkModeBoost = darknessScore * distributedPivotChroma;

        // In dark mixes (darknessScore 1) chroma becomes 1.1 × sampleA's chroma. In light mixes it
        // stays the constrained pivot chroma.
        float finalChromaOutput = residualPivotChroma + darkModeBoost;

        float primaryHueCurve = 0.025f;
        float negativePrimaryHue = hueWeight * primaryHueCurve;
        float pivotL = pivotLab[0];
        // Lightness moves toward targetL by the darkness score, drops by up to 0.025 near the 300°
        // hue, and is clamped to [0.05, 0.97].
        float finalL = Math.max(minLimit, Math.min(maxLimit, pivotL + (targetL - pivotL) * darknessScore + -negativePrimaryHue));

        float computedHue = blendedLab[2];
        mixedResult = oklabToRgb(finalL, finalChromaOutput, computedHue);
        return mixedResult;
    }
}
