package com.motorola.omni.common.fitness;

import static com.motorola.omni.common.fitness.WorkoutSessionTypedLap.LapType.AUTO_KM_LAP;
import static com.motorola.omni.common.fitness.WorkoutSessionTypedLap.LapType.AUTO_MILE_LAP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.List;

public class WorkOutSessionLapsTest {

    @Test
    public void lapsCloseAtEachKilometreAndMileAndComeBackFromTheStoredString() {
        WorkOutSessionLaps laps = WorkOutSessionLaps.getAutoLapInstance();
        // session totals of a run at 4 m/s (250 ms a metre); a metric watch announces km laps
        assertNull(laps.updateLap(null, 249750, 999, AUTO_KM_LAP));
        WorkOutSessionLap first = laps.updateLap(null, 250500, 1002, AUTO_KM_LAP);
        assertEquals(1, first.getId());
        assertEquals(1000, first.getDistance()); // closed at the lap length, the 2 m go to lap 2
        assertEquals(250500, first.getDuration());
        assertEquals(250, first.getAvgPace());
        assertEquals(2, laps.getCurrentLap(AUTO_KM_LAP).getId());
        assertNull(laps.updateLap(null, 402250, 1609, AUTO_KM_LAP)); // a mile lap closes unannounced
        assertEquals(1609, laps.getCompletedLaps(AUTO_MILE_LAP).get(0).getDistance());
        WorkOutSessionLap second = laps.updateLap(null, 500000, 2000, AUTO_KM_LAP);
        assertEquals(249500, second.getDuration());
        laps.updateLap(null, 525000, 2100, AUTO_KM_LAP);

        // a backup during the run keeps the laps in progress; the end of the run closes them
        WorkOutSessionLaps backup = WorkOutSessionLaps.create(laps.getAllTypeLapsString(true));
        laps.addIncompleteLaps();
        WorkOutSessionLaps stored = WorkOutSessionLaps.create(laps.getAllTypeLapsString(false));
        for (WorkOutSessionLaps read : new WorkOutSessionLaps[] {backup, stored}) {
            // newest full lap first, the partial lap last
            assertLaps("2:1000:249500 1:1000:250500 3:100:25000", read.getCompletedLaps(AUTO_KM_LAP));
            assertLaps("1:1609:402250 2:491:122750", read.getCompletedLaps(AUTO_MILE_LAP));
        }
        assertEquals(2, stored.getMaxLap(AUTO_KM_LAP).getId()); // the fastest lap
    }

    private static void assertLaps(String expected, List<WorkOutSessionLap> laps) {
        StringBuilder actual = new StringBuilder();
        for (WorkOutSessionLap lap : laps) {
            actual.append(actual.length() > 0 ? " " : "").append(lap.getId()).append(':')
                    .append(lap.getDistance()).append(':').append(lap.getDuration());
        }
        assertEquals(expected, actual.toString());
    }
}
