/*
 * Names a half-open range of some data without copying it, plus an id for the range.
 */
package slice.core;

/**
 * The index range [minInclusive, maxExclusive) of some data, numbered by sliceIndexId.
 */
public final class Slice<T> {
    /**
     * The reference is kept as given, so the slice sees any later change to the data.
     */
    private final T originalUnslicedData;
    private final int sliceIndexId;
    private final int minInclusive;
    private final int maxExclusive;

    /**
     * Nothing is checked here, so callers must keep 0 <= minInclusive <= maxExclusive within the
     * data; equal bounds make an empty slice.
     */
    public Slice(final T originalUnslicedData, final int sliceIndexId, final int minInclusive, final int maxExclusive) {
        this.originalUnslicedData = originalUnslicedData;
        this.sliceIndexId = sliceIndexId;
        this.minInclusive = minInclusive;
        this.maxExclusive = maxExclusive;
    }

    public T getOriginalUnslicedData() {
        return this.originalUnslicedData;
    }

    public int getSliceIndexId() {
        return this.sliceIndexId;
    }

    public int getMinInclusive() {
        return this.minInclusive;
    }

    public int getMaxExclusive() {
        return this.maxExclusive;
    }
}
