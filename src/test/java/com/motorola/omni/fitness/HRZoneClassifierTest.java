package com.motorola.omni.fitness;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HRZoneClassifierTest {

    @Test
    public void zonesFollowTheAgeBasedMaximum() {
        HRZoneClassifier classifier = HRZoneClassifier.getInstance();
        classifier.setAge(30);
        classifier.calculateZonesRange();
        // the top is 220 - 30 = 190: warm-up from 50 %, then a zone every 10 %
        assertEquals(-1, classifier.getZoneId(90));
        assertEquals(1, classifier.getZoneId(100));
        assertEquals(2, classifier.getZoneId(120));
        assertEquals(3, classifier.getZoneId(140));
        assertEquals(4, classifier.getZoneId(160));
        assertEquals(5, classifier.getZoneId(180));
        // above the top, a rate is capped into the highest zone
        assertEquals(5, classifier.getZoneId(250));
    }
}
