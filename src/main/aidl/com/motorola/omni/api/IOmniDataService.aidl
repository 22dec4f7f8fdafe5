package com.motorola.omni.api;

interface IOmniDataService {
    int[] getDailyStepsHistory(long startTime, int numElements);
    int[] getDailyDistanceHistory(long startTime, int numElements);
    int[] getDailyCaloriesHistory(long startTime, int numElements);
    int[] getDailyHealthyMinutesHistory(long startTime, int numElements);
    int[] getUserProfile();
    int getStepsGoal();
    int getCaloriesGoal();
    int getDistanceGoal();
    int getHeartActivityGoal();
    boolean isMicroAppEnabled();
}
