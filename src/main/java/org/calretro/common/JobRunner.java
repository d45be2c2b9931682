/*
 * Runs a job's work on a background thread, then its UI part on the UI thread.
 */
package org.calretro.common;

import android.os.AsyncTask;

public class JobRunner extends AsyncTask<JobRunner.Job, Void, JobRunner.Job> {
	
	public static interface Job {
		void doWork();
		void doUIAfter();
	}
	
	@Override
	protected Job doInBackground(Job... jobs) {
		jobs[0].doWork();
		return jobs[0];
	}
	
	@Override
	protected void onPostExecute(Job job) {
		job.doUIAfter();
	}
}
