/*
 * Forwards backup and restore results delivered to this ResultReceiver to the iBackupHandler given
 * by setReceiver, running on the Handler passed to the constructor. Each result names its action
 * type in the bundle, and the result code picks which callback method is called. A completed
 * backup passes a file name and File, a completed restore passes nothing, and completion then
 * drops the callback. Results that arrive before setReceiver or after completion are discarded, so
 * the handler has to be set before the work starts.
 */
package com.taltanex.sportler.backup;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.taltanex.sportler.shared.enums.BackupRestoreActionType;
import com.taltanex.sportler.shared.interfaces.iBackupHandler;
import com.taltanex.sportler.shared.interfaces.iResultReceiver;

import java.io.File;

@SuppressWarnings("ParcelCreator")
public class BackupRestoreResultReceiver extends ResultReceiver implements iResultReceiver{
	private static final String TAG = BackupRestoreResultReceiver.class.getSimpleName();

	// Result codes
	private static final int RESULT_CODE_START = 101;
	private static final int RESULT_CODE_PROGRESS = 202;
	private static final int RESULT_CODE_COMPLETED = 303;
	private static final int RESULT_CODE_CANCEL = 404;
	private static final int RESULT_CODE_ERROR = 505;

	// Parameter names
	private static final String PARAM_PROGRESS_CURRENT_INDEX = "PARAM_PROGRESS_CURRENT_INDEX";
	private static final String PARAM_PROGRESS_MAX_INDEX = "PARAM_PROGRESS_MAX_INDEX";
	private static final String PARAM_PROGRESS_PERCENT = "PARAM_PROGRESS_PERCENT";
	private static final String PARAM_DATA = "PARAM_DATA";
	private static final String PARAM_FILE_NAME = "PARAM_FILE_NAME";
	private static final String PARAM_ACTION_TYPE = "PARAM_ACTION_TYPE";
	private static final String PARAM_ERROR_MESSAGE = "PARAM_ERROR_MESSAGE";

	public BackupRestoreResultReceiver(Handler handler){
		super(handler);
	}
	
	private iBackupHandler callback;
	
	@Override
	public void setReceiver(iBackupHandler callback){
		this.callback = callback;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) 
	{
		// With no handler there is no one to tell, so the result is dropped before the bundle is
		// read.
		if(callback == null) return;
		BackupRestoreActionType actionType = (BackupRestoreActionType) resultData.getSerializable(PARAM_ACTION_TYPE);
		
		switch(resultCode){
			case RESULT_CODE_START:
				if(callback != null) callback.backupRestoreStart(actionType);
				break;
			case RESULT_CODE_PROGRESS:
				int progressPercent = resultData.getInt(PARAM_PROGRESS_PERCENT);
				
				if(callback != null) callback.backupRestoreProgress(actionType,progressPercent);
				break;
			case RESULT_CODE_COMPLETED:
				if(callback != null){
					// Backup kinds read the file name and File from the bundle; Restore reports
					// completion without data.
					switch(actionType){
						case BackupSingle:
						case BackupMultiple:
						case BackupAll:
							String fileName = resultData.getString(PARAM_FILE_NAME);
							File file = (File)resultData.getSerializable(PARAM_DATA);
							
							callback.backupRestoreBackupCompleted(fileName, file);
							break;
						case Restore:
							callback.backupRestoreRestoreCompleted();
							break;
					}
					
					// Release the callback once the process is done
					callback = null;
				}
				break;
			case RESULT_CODE_ERROR:
				String errorMessage = resultData.getString(PARAM_ERROR_MESSAGE);

				if(callback != null) callback.backupRestoreError(errorMessage); 
				break;
			case RESULT_CODE_CANCEL:
				if(callback != null) callback.backupRestoreCancelled();
				break;
		}
	}
}
