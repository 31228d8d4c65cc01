/*
 * Holds the wheel and hub measurements of a wheel build and computes left and right spoke lengths
 * from them. Every field is a boxed number that stays null until set, except rimOffset, which
 * starts at zero; each side's compute method returns null until its required inputs are present
 * and positive. Both sides share computeSpokeLength and differ only in which flange diameter,
 * flange distance and crossing count they pass, and in when they apply the negated rim offset. The
 * floor methods round a given or freshly computed length down to a whole value.
 */
package org.quavedex.wheeler;

import java.io.Serializable;

/**
 * Cross pattern: 0 - radial, 1 - one cross, two - two cross, etc.
 */
class SpokeCalc implements Serializable {
    /**
     * Eight spoke counts in ascending order; nothing in this class checks numSpokes against them.
     */
    static final int[] SPOKE_COUNTS = new int[] {16, 20, 24, 28, 32, 36, 40, 48};

    private Double effectiveRimDiameter;
    /**
     * Defaults to zero, which the side methods treat as no offset because only a positive value is
     * applied.
     */
    private Double rimOffset = 0.0;

    private Double leftFlangeDiameter;
    private Double rightFlangeDiameter;

    private Double leftFlangeDistance;
    private Double rightFlangeDistance;

    private Double hubLength;
    private Double spokeHole;

    private Integer numSpokes;
    private Integer leftNumCrossing;
    private Integer rightNumCrossing;

    // Spoke length from the axial distance (a), the flange and rim radii and the
    // lacing angle (c); radial lacing uses the direct distance between flange and rim.
    private Double computeSpokeLength(Double flangeDiameter, Double flangeDistance, Integer numCrossing, Double alignmentOffset) {
        Double spokeLength;

        // a is half the hub length less the flange distance, shifted by the offset, which the
        // callers pass as zero or negative; hubLength 100, flangeDistance 20 and no offset give a
        // = 30.
        Double a = hubLength / 2 - flangeDistance + alignmentOffset;
        // Same as (rimDiameter - flangeDiameter) / 2;
        Double b = (effectiveRimDiameter / 2) - (flangeDiameter / 2);
        // Angle in degrees between the flange radius and the rim radius, fed to the law of cosines
        // below; 32 spokes laced 3-cross give 720 × 3 / 32 = 67.5.
        Double c = 720.0 * numCrossing / numSpokes;

        // Zero crossings takes the radial branch, which subtracts half the spoke hole from a
        // before the Pythagorean sum; b is used only there.
        if (numCrossing.compareTo(0) == 0) {
            spokeLength = Math.sqrt(Math.pow(a - spokeHole / 2, 2) + Math.pow(b, 2));
        } else {
            // Three-dimensional law of cosines, a² + r² + R² − 2·R·r·cos(c), where flangeDiameter
            // / 2 * 2 supplies the 2r; half the spoke hole comes off the root. R 300, r 20, a 30
            // and c 67.5° give sqrt(900 + 400 + 90000 − 12000 × 0.3827) ≈ 294.46, so a 2.6 hole
            // yields about 293.16.
            spokeLength = Math.sqrt(Math.pow(a, 2) + Math.pow(flangeDiameter / 2, 2) + Math.pow(effectiveRimDiameter / 2, 2) - Math.cos(Math.toRadians(c)) * ((effectiveRimDiameter / 2) * (flangeDiameter / 2 * 2))) - spokeHole / 2;
        }

        return spokeLength;
    }

    private boolean isPositiveInt(Integer value) {
        // Null, zero and negative values all fail.
        return value != null && value.compareTo(0) > 0;
    }

    private boolean isPositiveValue(Double value) {
        // Double.MIN_VALUE is the smallest positive double, so null, zero and negatives fail while
        // ordinary positive measurements pass.
        return value != null && value.compareTo(Double.MIN_VALUE) > 0;
    }

    Double computeLeftSpokeLength() {
        // Stays null unless rim diameter, left flange diameter and distance, spoke hole, spoke
        // count and hub length are all positive and a left crossing count is set; zero crossings
        // is allowed.
        Double spokeLength = null;
        Double offset;

        // Check all the values needed to make calculations.
        if (isPositiveValue(effectiveRimDiameter) && isPositiveValue(leftFlangeDiameter) && isPositiveValue(leftFlangeDistance)
              && isPositiveValue(spokeHole) && isPositiveInt(numSpokes) && isPositiveValue(hubLength) && leftNumCrossing != null) {

            // The offset applies only when rimOffset and the other flange distance are positive
            // and the two distances differ; the side with the smaller flange distance gets
            // −rimOffset and the other gets 0. With left 20, right 35 and offset 3, the left a
            // drops by 3 and the right a is unchanged.
            if (isPositiveValue(rimOffset) && isPositiveValue(rightFlangeDistance) && leftFlangeDistance.compareTo(rightFlangeDistance) != 0) {
                if (leftFlangeDistance < rightFlangeDistance) {
                    offset = rimOffset * -1.0;
                } else {
                    offset = 0.0;
                }
            } else {
                offset = 0.0;
            }

            spokeLength = computeSpokeLength(leftFlangeDiameter, leftFlangeDistance, leftNumCrossing, offset);
        }

        return spokeLength;
    }

    Double computeLeftSpokeLengthFloor(Double spokeLength) {
        Double floor = null;

        // A null argument means the left length is computed here; if that is still null the floor
        // is null too. 293.16 floors to 293.0.
        if (spokeLength == null) {
            spokeLength = computeLeftSpokeLength();
        }

        if (spokeLength != null) {
            floor = Math.floor(spokeLength);
        }

        return floor;
    }

    void setNumSpokes(Integer numSpokes) {
        this.numSpokes = numSpokes;
    }

    Double computeRightSpokeLength() {
        Double spokeLength = null;
        Double offset;

        // Mirror of the left check, using the right flange values and crossing count.
        if (isPositiveValue(effectiveRimDiameter) && isPositiveValue(rightFlangeDiameter) && isPositiveValue(rightFlangeDistance)
                && isPositiveValue(spokeHole) && isPositiveInt(numSpokes) && isPositiveValue(hubLength) && rightNumCrossing != null) {
            if (isPositiveValue(rimOffset) && isPositiveValue(leftFlangeDistance) && leftFlangeDistance.compareTo(rightFlangeDistance) != 0) {
                // Here the right side takes −rimOffset when its flange distance is the smaller
                // one.
                if (rightFlangeDistance < leftFlangeDistance) {
                    offset = rimOffset * -1.0;
                } else {
                    offset = 0.0;
                }
            } else {
                offset = 0.0;
            }

            spokeLength = computeSpokeLength(rightFlangeDiameter, rightFlangeDistance, rightNumCrossing, offset);
        }

        return spokeLength;
    }

    Double computeRightSpokeLengthFloor(Double spokeLength) {
        Double floor = null;

        // Same fallback as the left floor, using computeRightSpokeLength.
        if (spokeLength == null) {
            spokeLength = computeRightSpokeLength();
        }

        if (spokeLength != null) {
            floor = Math.floor(spokeLength);
        }

        return floor;
    }

    void setLeftNumCrossing(Integer leftNumCrossing) {
        this.leftNumCrossing = leftNumCrossing;
    }

    Double getEffectiveRimDiameter() {
        return effectiveRimDiameter;
    }

    void setEffectiveRimDiameter(Double effectiveRimDiameter) {
        this.effectiveRimDiameter = effectiveRimDiameter;
    }

    void setRightNumCrossing(Integer rightNumCrossing) {
        this.rightNumCrossing = rightNumCrossing;
    }

    Double getRimOffset() {
        return rimOffset;
    }

    void setRimOffset(Double rimOffset) {
        this.rimOffset = rimOffset;
    }

    Double getLeftFlangeDiameter() {
        return leftFlangeDiameter;
    }

    void setLeftFlangeDiameter(Double leftFlangeDiameter) {
        this.leftFlangeDiameter = leftFlangeDiameter;
    }

    Double getRightFlangeDiameter() {
        return rightFlangeDiameter;
    }

    void setRightFlangeDiameter(Double rightFlangeDiameter) {
        this.rightFlangeDiameter = rightFlangeDiameter;
    }

    Double getLeftFlangeDistance() {
        return leftFlangeDistance;
    }

    void setLeftFlangeDistance(Double leftFlangeDistance) {
        this.leftFlangeDistance = leftFlangeDistance;
    }

    Double getRightFlangeDistance() {
        return rightFlangeDistance;
    }

    void setRightFlangeDistance(Double rightFlangeDistance) {
        this.rightFlangeDistance = rightFlangeDistance;
    }

    Double getHubLength() {
        return hubLength;
    }

    void setHubLength(Double hubLength) {
        this.hubLength = hubLength;
    }

    Double getSpokeHole() {
        return spokeHole;
    }

    void setSpokeHole(Double spokeHole) {
        this.spokeHole = spokeHole;
    }

    Integer getNumSpokes() {
        return numSpokes;
    }

    Integer getLeftNumCrossing() {
        return leftNumCrossing;
    }

    Integer getRightNumCrossing() {
        return rightNumCrossing;
    }

    @Override
    public String toString() {
        return "Calc{" +
                "effectiveRimDiameter=" + effectiveRimDiameter +
                ", rimOffset=" + rimOffset +
                ", leftFlangeDiameter=" + leftFlangeDiameter +
                ", rightFlangeDiameter=" + rightFlangeDiameter +
                ", leftFlangeDistance=" + leftFlangeDistance +
                ", rightFlangeDistance=" + rightFlangeDistance +
                ", hubLength=" + hubLength +
                ", spokeHole=" + spokeHole +
                ", numSpokes=" + numSpokes +
                ", leftNumCrossing=" + leftNumCrossing +
                ", rightNumCrossing=" + rightNumCrossing +
                '}';
    }
}
