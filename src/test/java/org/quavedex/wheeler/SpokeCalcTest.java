/*
 * Plain JVM unit tests of SpokeCalc's spoke length rules. example() sets up a symmetric 32-spoke
 * wheel with three crossings per side, ERD 600, hub length 100, flanges of 50 at 15 from the
 * centre and a 2.6 spoke hole. Each test changes a few setters and checks the computed Double
 * lengths to 0.001, the null result for missing or non-positive input, and the rounding-down floor
 * variants.
 */
package org.quavedex.wheeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/**
 * The spoke length rules the calculator rests on.
 */
public class SpokeCalcTest {

    /**
     * A new calculator is built before every test, so setter changes never carry over.
     */
    private SpokeCalc calc;

    @Before
    public void example() {
        calc = new SpokeCalc();
        calc.setEffectiveRimDiameter(600.0);
        calc.setHubLength(100.0);
        calc.setLeftFlangeDiameter(50.0);
        calc.setRightFlangeDiameter(50.0);
        calc.setLeftFlangeDistance(15.0);
        calc.setRightFlangeDistance(15.0);
        calc.setSpokeHole(2.6);
        calc.setNumSpokes(32);
        calc.setLeftNumCrossing(3);
        calc.setRightNumCrossing(3);
    }

    @Test
    public void radialAndCrossedLacing() {
        // Only the left side goes radial: it drops to 277.057 while the crossed right side stays
        // at 292.145.
        calc.setLeftNumCrossing(0);
        assertEquals(277.057, calc.computeLeftSpokeLength(), 0.001);
        assertEquals(292.145, calc.computeRightSpokeLength(), 0.001);
    }

    @Test
    public void offsetShortensTheSideWithTheSmallerFlangeDistance() {
        // An offset of 2 with equal flange distances changes neither side.
        calc.setRimOffset(2.0);
        // equal distances: no side gets the offset
        assertEquals(292.145, calc.computeLeftSpokeLength(), 0.001);
        assertEquals(292.145, calc.computeRightSpokeLength(), 0.001);

        // Once the distances differ, the offset changes both lengths: 15 against 20 gives 291.913
        // and 291.590.
        calc.setRightFlangeDistance(20.0);
        assertEquals(291.913, calc.computeLeftSpokeLength(), 0.001);
        assertEquals(291.590, calc.computeRightSpokeLength(), 0.001);

        // Swapping the distances swaps the two lengths, so the rule treats both sides alike.
        calc.setLeftFlangeDistance(20.0);
        calc.setRightFlangeDistance(15.0);
        assertEquals(291.590, calc.computeLeftSpokeLength(), 0.001);
        assertEquals(291.913, calc.computeRightSpokeLength(), 0.001);
    }

    @Test
    public void missingOrNonPositiveInputGivesNoLength() {
        // A null crossing count empties only its own side's length.
        calc.setRightNumCrossing(null);
        assertNotNull(calc.computeLeftSpokeLength());
        assertNull(calc.computeRightSpokeLength());

        // A zero flange distance, a negative spoke hole and a missing ERD each give null, and the
        // floor variant follows with null too.
        calc.setLeftFlangeDistance(0.0);
        assertNull(calc.computeLeftSpokeLength());

        calc.setLeftFlangeDistance(15.0);
        calc.setSpokeHole(-1.0);
        assertNull(calc.computeLeftSpokeLength());

        calc.setSpokeHole(2.6);
        calc.setEffectiveRimDiameter(null);
        assertNull(calc.computeLeftSpokeLength());
        assertNull(calc.computeLeftSpokeLengthFloor(null));
    }

    @Test
    public void floorRoundsDown() {
        // Without an argument the floor takes the computed 292.145 down to 292.0; given 291.99, it
        // returns 291.0.
        assertEquals(292.0, calc.computeLeftSpokeLengthFloor(null), 0.0);
        assertEquals(291.0, calc.computeRightSpokeLengthFloor(291.99), 0.0);
    }
}
