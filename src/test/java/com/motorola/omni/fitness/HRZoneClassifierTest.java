package com.motorola.omni.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.motorola.omni.fitness.model.HRZoneData;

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

    @Test
    public void aSessionCountsTimeAndAverageInEachZoneOnlyWhileRunning() {
        // a session's zones follow the profile age (35 by default): top 185, zone 3 from 129.5, 4 from 148
        HRZoneClassifier session = new HRZoneClassifier(1000);
        session.updateHRZData(0); // no reading yet
        assertEquals(-1, session.getCurrentHRZData().getZoneId());
        assertNull(session.getLastHRZData());
        session.updateHRZData(140);
        session.updateHRZData(144);
        session.pause();
        session.updateHRZData(180);
        session.resume();
        session.updateHRZData(150);
        session.updateHRZData(60); // below the warm-up: the last zone stays on show
        assertEquals(-1, session.getCurrentHRZData().getZoneId());
        assertEquals(4, session.getLastHRZData().getZoneId());

        StringBuilder zones = new StringBuilder();
        for (HRZoneData zone : session.getAllHRZData()) {
            zones.append(zone.getZoneId()).append(':').append(zone.getDuration()).append(':')
                    .append(zone.getAvgHR()).append(' ');
        }
        assertEquals("-1:2000:30 3:2000:142 4:1000:150 ", zones.toString());
    }
}
