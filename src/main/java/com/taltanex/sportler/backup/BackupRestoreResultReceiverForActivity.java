/*
 * Delivers backup and restore results to an iBackupHandler held only through a WeakReference, so
 * holding this receiver does not keep the handler from being garbage collected, and mirrors the
 * process in shared State. setReceiver stores the handler and registers this receiver in
 * State.BackupRestoreResultReceiver; a start result sets State.BackupRestoreProcessIsRunning, and
 * a completion, error or cancel clears that flag and the registered receiver. When a completion
 * finds the handler already collected, the file name and File are parked in
 * State.BackupRestoreUnsendFileName and State.BackupRestoreUnsendFile instead of being lost.
 */
package com.taltanex.sportler.backup;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.taltanex.sportler.State;
import com.taltanex.sportler.shared.enums.BackupRestoreActionType;
import com.taltanex.sportler.shared.interfaces.iBackupHandler;
import com.taltanex.sportler.shared.interfaces.iResultReceiver;

import java.io.File;
import java.lang.ref.WeakReference;

@SuppressWarnings("ParcelCreator")
public class BackupRestoreResultReceiverForActivity extends ResultReceiver implements iResultReceiver{
	private static final String TAG = BackupRestoreResultReceiverForActivity.class.getSimpleName();
	
	public BackupRestoreResultReceiverForActivity(Handler handler){
		super(handler);
	}
	
	private WeakReference<iBackupHandler> callback;
	
	@Override
	public void setReceiver(iBackupHandler callback){
		// Registering in State makes this receiver reachable through State until a final result
		// clears it.
		this.callback = new WeakReference<>(callback);
		
		State.BackupRestoreResultReceiver.set(this);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) 
	{
		// Without setReceiver, or after a completion nulled the reference, results are ignored and
		// State is left untouched.
		if(callback == null) return;
		BackupRestoreActionType actionType = (BackupRestoreActionType) resultData.getSerializable(PARAM_ACTION_TYPE);
		
		switch(resultCode){
			case RESULT_CODE_START:
				if(callback != null && callback.get() != null) callback.get().backupRestoreStart(actionType);
				State.BackupRestoreProcessIsRunning.set(true);
				break;
			case RESULT_CODE_PROGRESS:
				int progressPercent = resultData.getInt(PARAM_PROGRESS_PERCENT);
				
				// Progress is forwarded only between a start and a final result, while the running
				// flag is set.
				if(callback != null && callback.get() != null && State.BackupRestoreProcessIsRunning.get()) callback.get().backupRestoreProgress(actionType,progressPercent);
				break;
			case RESULT_CODE_COMPLETED:
				if(callback != null && callback.get() != null){
					// The callback is here
					switch(actionType){
						case BackupSingle:
						case BackupMultiple:
						case BackupAll:
							String fileName = resultData.getString(PARAM_FILE_NAME);
							File file = (File)resultData.getSerializable(PARAM_DATA);
							
							callback.get().backupRestoreBackupCompleted(fileName, file);
							break;
						case Restore:
							callback.get().backupRestoreRestoreCompleted();
							break;
					}
					
					
					
					// Release the callback once the process is done
					callback = null;
					
				}else{
					// The callback is gone, keep the result for later
					String fileName = resultData.getString(PARAM_FILE_NAME);
					File file = (File)resultData.getSerializable(PARAM_DATA);
					
					State.BackupRestoreUnsendFileName.set(fileName);
					State.BackupRestoreUnsendFile.set(file);
				}
				// Every final result ends the process in State whether or not a handler was
				// reached, so a later process does not see a stale running flag or receiver.
				State.BackupRestoreProcessIsRunning.set(false);
				State.BackupRestoreResultReceiver.set(null);
				break;
			case RESULT_CODE_ERROR:
				String errorMessage = resultData.getString(PARAM_ERROR_MESSAGE);

				if(callback != null && callback.get() != null) callback.get().backupRestoreError(errorMessage);
				State.BackupRestoreProcessIsRunning.set(false);
				State.BackupRestoreResultReceiver.set(null);
				break;
			case RESULT_CODE_CANCEL:
				if(callback != null && callback.get() != null) callback.get().backupRestoreCancelled();
				State.BackupRestoreProcessIsRunning.set(false);
				State.BackupRestoreResultReceiver.set(null);
				break;
		}
	}
	
	/**
	 * Result codes and bundle keys are package-private and have the same values as in
	 * BackupRestoreResultReceiver.
	 */
	static final int RESULT_CODE_START = 101;
	static final int RESULT_CODE_PROGRESS = 202;
	static final int RESULT_CODE_COMPLETED = 303;
	static final int RESULT_CODE_CANCEL = 404;
	static final int RESULT_CODE_ERROR = 505;
	
	static final String PARAM_PROGRESS_CURRENT_INDEX = "PARAM_PROGRESS_CURRENT_INDEX";
	static final String PARAM_PROGRESS_MAX_INDEX = "PARAM_PROGRESS_MAX_INDEX";
	static final String PARAM_PROGRESS_PERCENT = "PARAM_PROGRESS_PERCENT";
	static final String PARAM_DATA = "PARAM_DATA";
	static final String PARAM_FILE_NAME = "PARAM_FILE_NAME";
	static final String PARAM_ACTION_TYPE = "PARAM_ACTION_TYPE";
	static final String PARAM_ERROR_MESSAGE = "PARAM_ERROR_MESSAGE";
}
