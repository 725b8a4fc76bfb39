/*
 * Immutable value holding one stitch estimate: the overlap ratio, the right half's vertical offset
 * as a fraction of frame height, the median match score, and the number of frames that produced
 * it. It follows Kotlin data-class conventions, with componentN accessors for destructuring, copy,
 * and value-based equals, hashCode and toString.
 */
package velrevel.glue;

public final class StitchResult {
    public final float confidence;
    public final int framesUsed;
    public final float overlap;
    public final float rightDy;

    public StitchResult(float overlap, float rightDy, float confidence, int framesUsed) {
        this.overlap = overlap;
        this.rightDy = rightDy;
        this.confidence = confidence;
        this.framesUsed = framesUsed;
    }

    public final float component1() {
        return this.overlap;
    }

    public final float component2() {
        return this.rightDy;
    }

    public final float component3() {
        return this.confidence;
    }

    public final int component4() {
        return this.framesUsed;
    }

    public final StitchResult copy(float overlap, float rightDy, float confidence, int framesUsed) {
        return new StitchResult(overlap, rightDy, confidence, framesUsed);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StitchResult)) {
            return false;
        }
        StitchResult result = (StitchResult)other;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        if (Float.compare(this.overlap, result.overlap) != 0) {
            return false;
        }
        if (Float.compare(this.rightDy, result.rightDy) != 0) {
            return false;
        }
        if (Float.compare(this.confidence, result.confidence) != 0) {
            return false;
        }
        return this.framesUsed == result.framesUsed;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in constructor order with multiplier 31; Float.hashCode agrees with
        // Float.compare's notion of equality, which keeps hashCode consistent with equals.
        int hash = Float.hashCode(this.overlap) * 31;
        hash = (Float.hashCode(this.rightDy) + hash) * 31;
        hash = (Float.hashCode(this.confidence) + hash) * 31;
        return Integer.hashCode(this.framesUsed) + hash;
    }

    @Override
    public final String toString() {
        // The text begins with Result rather than the class name.
        return "Result(overlap=" + this.overlap + ", rightDy=" + this.rightDy + ", confidence=" + this.confidence + ", framesUsed=" + this.framesUsed + ")";
    }
}
