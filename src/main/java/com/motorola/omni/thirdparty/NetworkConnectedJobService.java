package com.motorola.omni.thirdparty;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.motorola.omni.RestoreService;
import com.motorola.omni.SettingsManager;
import com.motorola.omni.UploaderService;
import com.motorola.omni.Utils;

//This class is called when internet is connected
@TargetApi(21)
public class NetworkConnectedJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        ThirdPartyUtils.onNetworkConnected(this);

        // Also check if there are any failed uploads that need to be retried
        UploaderService.tryFailedUploads(this);

        if (SettingsManager.getInstance().isUploadOn(this)) {
            // Also check if we can restore any backups
            RestoreService.checkAndStartAutoRestore(this);
        }

        // Runs after the uploads, retries and restore check have been started. The
        // add-to-pending-list methods in ThirdPartyUtils call this with true.
        Utils.enableJobScheduler(this, false);
        // False tells JobScheduler no work is still running, so the job ends here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // False means the job is not rescheduled when the system stops it.
        return false;
    }
}
