package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.io.File;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * The step after a screenshot upload, whatever its outcome: the local screenshot file has served
 * its purpose and is deleted.
 */
public class ProgressTask extends AsyncTask<Void, Void, Boolean> {
    private final String localFilePath;

    public ProgressTask(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        // A null path or a file that is already gone both count as not deleted. The outcome is
        // logged either way and never thrown.
        boolean deleted = localFilePath != null && new File(localFilePath).delete();
        DebugHelper.log("Screenshot file " + localFilePath + (deleted ? " deleted" : " not deleted"));
        return deleted;
    }
}
