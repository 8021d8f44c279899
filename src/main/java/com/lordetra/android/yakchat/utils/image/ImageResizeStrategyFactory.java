/*
 * Builds DecodeWithSampleIRS strategies with the default byte budget; the method picks whether
 * sample sizes round up or down, and the flag picks power-of-two sample sizes.
 */
package com.lordetra.android.yakchat.utils.image;

public class ImageResizeStrategyFactory {

    /**
     * Rounding up gives the smaller decoded image.
     */
    public static ImageResizeStrategy getDecodeWithSampleClosestSmaller(boolean usePow2Scale) {
        return usePow2Scale ? new DecodeWithSampleIRS(DecodeWithSampleIRS.InSampleSizeCalculator.NEAREST_SMALLER_POW)
                : new DecodeWithSampleIRS(DecodeWithSampleIRS.InSampleSizeCalculator.NEAREST_SMALLER);
    }
    public static ImageResizeStrategy getDecodeWithSampleClosestLarger(boolean usePow2Scale) {
        return usePow2Scale ? new DecodeWithSampleIRS(DecodeWithSampleIRS.InSampleSizeCalculator.NEAREST_BIGGER_POW)
                : new DecodeWithSampleIRS(DecodeWithSampleIRS.InSampleSizeCalculator.NEAREST_BIGGER);
    }
}
