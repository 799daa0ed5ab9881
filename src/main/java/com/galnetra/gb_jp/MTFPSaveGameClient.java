/*
 * Loads and writes Google Play Games saved-game snapshots by slot number, resolves their
 * conflicts, and shows progress, confirm, info, list and single-choice dialogs whose text arrives
 * as UTF-8 ByteBuffers. readSavedGames and writeSavedGames start asynchronous opens and return at
 * once. Their callbacks later update mStatusCode, mState, mIsSuccess and the buffered data, which
 * are read back through the getters. A 4004 open result stores both conflicting snapshots and
 * their bytes, and resolveConflict then sends one of them in a blocking retry loop.
 * readSavedGames, writeSavedGames and resolveConflict each refuse to start unless the client is
 * connected and mState is 0, and the dialog methods post their UI work to the activity's UI thread
 * and record presses in flags.
 */
package com.galnetra.gb_jp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MTFPSaveGameClient {
    public static final String TAG = "MTFPSaveGameClient";

    private GoogleApiClient mApiClient;
    private Activity mActivity;

    private boolean mIsInitialized = false;
    // 0: waiting, 1: loading, 3: writing, 4: resolving
    private int mState;
    /**
     * Set by saveConflictData when an open returns 4004 and cleared by resetConflictState; while
     * true, mConflictID and both snapshots describe the pending conflict.
     */
    private boolean mIsConflict;
    private boolean mIsSuccess;
    private String mConflictID;
    /**
     * The open result's main snapshot in a conflict; resolveConflict sends it when
     * mUseServerVersion is true.
     */
    private Snapshot mServerSnapshot;
    /**
     * Copy of mServerSnapshot's contents in a direct buffer in native byte order; put leaves its
     * position at the end, so reading from the start needs a rewind or flip.
     */
    private ByteBuffer mServerData;
    /**
     * The open result's conflicting snapshot; resolveConflict sends it when mUseServerVersion is
     * false.
     */
    private Snapshot mLocalSnapshot;
    /**
     * Holds the contents of the last successful read, or the conflicting snapshot's bytes during a
     * conflict; null when neither is loaded, including after a failed read.
     */
    private ByteBuffer mLocalData;
    // 1: busy, 2: not connected, otherwise the last Games status code
    private int mStatusCode;
    /**
     * Set at the end of each resolveConflict run, true when that run returned false.
     */
    private boolean mIsResolveConflictFailed;
    private boolean mUseServerVersion; // Whether to use the server's snapshot when resolving a conflict
    /**
     * When false, the snapshot operations neither show nor dismiss a progress dialog.
     */
    private boolean mShowProgress = true;
    /**
     * Created lazily on the UI thread and reused for every progress message.
     */
    private ProgressDialog mProgressDialog;
    /**
     * The dialog flags below are cleared before each dialog is posted and set from its button
     * handlers on the UI thread.
     */
    private boolean mIsDissmissedConfirmDialog;
    private boolean mConfirmedResult;
    private boolean mIsDissmissedListViewDialog;
    /**
     * -1 until a row in the list dialog is tapped, then that row's position.
     */
    private int mListViewSelectedNum;
    private boolean mIsDissmissedInfoDialog;
    private boolean mIsDissmissedSelectDialog;
    /**
     * -1 until a choice is tapped in the select dialog.
     */
    private int mSelectedNum;

    public MTFPSaveGameClient(Activity activity, GoogleApiClient apiClient) {
        mApiClient = apiClient;
        mActivity = activity;
        mState = 0;
        mIsConflict = false;
        mIsSuccess = false;
        mIsResolveConflictFailed = false;

        mUseServerVersion = false;
    }

    public int getMaxDataSize() {
        return Games.Snapshots.getMaxDataSize(mApiClient);
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Returns false when no client was given, so the snapshot operations never reach the API with
     * a null client.
     */
    public boolean isConnected(){
        return mApiClient != null && mApiClient.isConnected();
    }
    public boolean isConflict() {
        return mIsConflict;
    }

    public boolean isResolveConflictFailed() {
        return mIsResolveConflictFailed;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }

    /**
     * True when no read, write or resolve is running; each of those refuses to start otherwise.
     */
    public boolean isWaiting() {
        return mState == 0;
    }

    /**
     * Slot 3 gives "Snapshot-3", so reads and writes with the same number address the same
     * snapshot.
     */
    private String buildSnapshotName(int num) {
        return "Snapshot-" + String.valueOf(num);
    }

    /**
     * Returns true once the open request is issued, not when data is loaded; the outcome arrives
     * later through mStatusCode, mLocalData and isConflict. createIfNotFound is false, so an
     * absent slot is not created by a read.
     */
    public boolean readSavedGames(int num) {
        if (!isConnected()) {
            mStatusCode = 2;
            return false ;
        }

        if (mState != 0) {
            mStatusCode = 1;
            return false ;
        }

        // Set before the request so a second call made before the callback arrives is refused as
        // busy.
        mState = 1;

        // Drops data from any earlier read or conflict so stale bytes are not taken as this read's
        // result.
        resetConflictState();

        String name = buildSnapshotName(num);

        PendingResult<Snapshots.OpenSnapshotResult> result = Games.Snapshots.open(
                mApiClient, name, false);
        if(mShowProgress)
            showProgressDialog("Now Loading...");
        result.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
            @Override
            public void onResult(Snapshots.OpenSnapshotResult openSnapshotResult) {
                if(mShowProgress)
                    dissmissProgressDialog();

                mStatusCode = openSnapshotResult.getStatus().getStatusCode();
                mState = 0;

                if( openSnapshotResult.getStatus().isSuccess()) {
                    try {
                        byte[] data = openSnapshotResult.getSnapshot().getSnapshotContents()
                                .readFully();
                        // mLocalData stays null when no bytes come back or the read throws.
                        if (data != null) {
                            mLocalData = ByteBuffer.allocateDirect(data.length);
                            // Native order affects only multi-byte reads from the buffer; the
                            // bytes themselves are copied unchanged.
                            mLocalData.order(ByteOrder.nativeOrder());
                            mLocalData.put(data);
                        }

                    } catch (IOException e) {
                        TraceLog.logInfo(TAG, "Exception reading snapshot when loading: " + e.getMessage());
                    }
                    // Only read: the opened snapshot is closed without writing.
                    Games.Snapshots.discardAndClose(mApiClient, openSnapshotResult.getSnapshot());
                }
                else {
                    String status_message;
                    // 4004: snapshot conflict
                    if (openSnapshotResult.getStatus().getStatusCode() == 4004) {
                        // The conflicting versions are stored for resolveConflict; mState is
                        // already 0 here, so it can be called right away.
                        saveConflictData(openSnapshotResult);
                        status_message = "ReadSavedGames : open snapshot conflicted when loading! ";
                    }else{
                        status_message = "ReadSavedGames : open snapshot failed when loading! ";
                    }

                    TraceLog.logInfo(TAG, status_message);
                }
            }
        });

        return true;
    }

    /**
     * Clears the conflict flag, id and both data buffers, but leaves mServerSnapshot and
     * mLocalSnapshot set.
     */
    private void resetConflictState() {
        mIsConflict = false;
        mLocalData = null;
        mServerData = null;
        mConflictID = null;
    }

    /**
     * Does nothing unless the status is 4004. It resets first, so a side whose read fails is left
     * null rather than holding the previous conflict's bytes; each side is read on its own, so one
     * failed read does not stop the other.
     */
    private void saveConflictData(Snapshots.OpenSnapshotResult openSnapshotResult) {
        // mark conflicted
        if( openSnapshotResult.getStatus().getStatusCode() == 4004 ) {
            resetConflictState();
            // get conflict data
            mIsConflict = true;
            mServerSnapshot = openSnapshotResult.getSnapshot();
            mLocalSnapshot = openSnapshotResult.getConflictingSnapshot();
            mConflictID = openSnapshotResult.getConflictId();
            try {
                byte[] data = mLocalSnapshot.getSnapshotContents().readFully();
                if(data != null) {
                    mLocalData = ByteBuffer.allocateDirect(data.length);
                    mLocalData.order(ByteOrder.nativeOrder());
                    mLocalData.put(data);
                }
            }catch(IOException e) {
                TraceLog.logInfo(TAG, "saveConflictData : save local data failed when conflict occurs!");
            }
            try {
                byte[] data = mServerSnapshot.getSnapshotContents().readFully();
                if(data != null) {
                    mServerData = ByteBuffer.allocateDirect(data.length);
                    mServerData.order(ByteOrder.nativeOrder());
                    mServerData.put(data);
                }
            }catch(IOException e) {
                TraceLog.logInfo(TAG, "saveConflictData : save server data failed when conflict occurs!");
            }
        }
    }

    /**
     * Chooses which stored snapshot the next resolveConflict sends; the choice stays set across
     * calls.
     */
    public void setUseServerVersion(boolean flag) {
        mUseServerVersion = flag;
    }

    /**
     * Blocks the calling thread on each await, so it returns only after the service answers. It
     * needs a conflict stored earlier by saveConflictData, and mUseServerVersion decides which
     * snapshot is sent. Returns true only when a resolve attempt succeeds.
     */
    public boolean resolveConflict(int numToUseEachSnapshot, boolean useLocal) {
        if (!isConnected()) {
            mStatusCode = 2;
            return false;
        }
        if(mState != 0 ) {
            mStatusCode = 1;
            return false;
        }

        // Marks the client busy so reads and writes are refused while the blocking loop runs.
        mState = 4;
        // try resolving and saving to the game
        boolean ret = false;
        // Any status other than 4004 ends the loop, as success only when the status is one; the
        // resolved snapshot comes back open and is closed. A fresh 4004 carries a new conflict, so
        // its id and snapshots replace the old ones before the next attempt.
        for (int i = 0; i < 3; i++) {
            Snapshots.OpenSnapshotResult openSnapshotResult;
            if(mUseServerVersion)
            {
                PendingResult<Snapshots.OpenSnapshotResult> result =
                        Games.Snapshots.resolveConflict(mApiClient, mConflictID, mServerSnapshot);
                openSnapshotResult = result.await();
                if (openSnapshotResult.getStatus().getStatusCode() != 4004) {
                    ret = openSnapshotResult.getStatus().isSuccess();
                    if (ret)
                        Games.Snapshots.discardAndClose(mApiClient, openSnapshotResult.getSnapshot());
                    break;
                }
            }else{
                PendingResult<Snapshots.OpenSnapshotResult> result =
                        Games.Snapshots.resolveConflict(mApiClient, mConflictID, mLocalSnapshot);
                openSnapshotResult = result.await();
                if (openSnapshotResult.getStatus().getStatusCode() != 4004) {
                    ret = openSnapshotResult.getStatus().isSuccess();
                    if (ret)
                        Games.Snapshots.discardAndClose(mApiClient, openSnapshotResult.getSnapshot());
                    break;
                }
            }


            // After a third 4004 the loop ends with ret still false.
            saveConflictData(openSnapshotResult);
            TraceLog.logInfo(TAG, "resolveConflict : Resolving conflict failed,try again.. ");
        }

        // Either way the conflict data is cleared and mState returns to 0, so after a failed
        // resolve only a new read or write can bring a conflict back.
        if( ret ) {
            mState = 0;

            resetConflictState();
            mIsResolveConflictFailed = false;
        } else {
            mState = 0;

            resetConflictState();
            mIsResolveConflictFailed = true;
        }

        return ret;
    }

    /**
     * Returns the backing array itself when there is one, without copying. For a direct buffer it
     * reads capacity bytes from the current position, so the position must be 0 and the limit
     * equal to the capacity, or get throws BufferUnderflowException; afterwards the position sits
     * at the end.
     */
    private byte[] toByteArray(ByteBuffer buf) {
        byte[] byteArray;
        if( buf.hasArray() )
            byteArray = buf.array();
        else {
            byteArray = new byte[ buf.capacity() ];
            buf.get(byteArray);
        }

        return byteArray;
    }

    /**
     * Opens the Play Games saved-games picker with add and delete allowed and no limit on listed
     * snapshots; the choice returns to the activity's onActivityResult under request code 9009.
     */
    public void showSavedGamesUI() {
        Intent intent = Games.Snapshots.getSelectSnapshotIntent(mApiClient,
                "Saved Games", true, true, Snapshots.DISPLAY_LIMIT_NONE);
        mActivity.startActivityForResult(intent, 9009);
    }

    /**
     * obj must be a ByteBuffer holding the whole payload. Returns true once the open is issued,
     * and createIfNotFound lets a new slot be written. mIsSuccess reports whether the open
     * succeeded, while the commit outcome shows only in mStatusCode.
     */
    public boolean writeSavedGames(int numToUse, Object obj) {

        if (!isConnected()) {
            mStatusCode = 2;
            return false ;
        }

        if (mState != 0) {
            mStatusCode = 1;
            return false ;
        }

        // Cleared before the request so a 4004 from this open reports only its own conflict.
        resetConflictState();

        mState = 3;

        String name = buildSnapshotName(numToUse);
        boolean createIfNotFound = true;

        PendingResult<Snapshots.OpenSnapshotResult> result = Games.Snapshots.open(mApiClient, name, createIfNotFound);
        if(mShowProgress)
            showProgressDialog("Now update...");

        result.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
            @Override
            public void onResult(Snapshots.OpenSnapshotResult openSnapshotResult) {
                mStatusCode = openSnapshotResult.getStatus().getStatusCode();
                // Reset to 0 first so the failure branches leave the client ready; the success
                // branch puts it back to 3 until the commit callback runs.
                mState = 0;

                mIsSuccess = openSnapshotResult.getStatus().isSuccess();
                if(mIsSuccess){
                    mState = 3;

                    Snapshot snapshot = openSnapshotResult.getSnapshot();
                    // The payload is converted inside the callback, so obj must stay unchanged
                    // until the open completes.
                    byte[] data = toByteArray((ByteBuffer)obj);

                    snapshot.getSnapshotContents().writeBytes(data);

                    // EMPTY_CHANGE commits the bytes and leaves the snapshot's metadata as it was.
                    SnapshotMetadataChange metadataChange = SnapshotMetadataChange.EMPTY_CHANGE;

                    PendingResult<Snapshots.CommitSnapshotResult> commitResult =
                            Games.Snapshots.commitAndClose(mApiClient, snapshot, metadataChange);

                    // Reuses the open's progress dialog; only its message changes until the commit
                    // callback dismisses it.
                    if(mShowProgress)
                        showProgressDialog("Now comitting...");
                    commitResult.setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {
                        @Override
                        public void onResult(Snapshots.CommitSnapshotResult commitSnapshotResult) {
                            if (mShowProgress)
                                dissmissProgressDialog();

                            mStatusCode = commitSnapshotResult.getStatus().getStatusCode();
                            mState = 0;

                            if (commitSnapshotResult.getStatus().isSuccess()) {
                                TraceLog.logWarning(TAG, "WriteSavedGames : commit success! ");
                            } else {
                                // A commit can also report 4004, but only the log message differs;
                                // no conflict data is stored on this path.
                                String status_message = commitSnapshotResult.getStatus()
                                        .getStatusCode() == 4004 ?
                                        "WriteSavedGames : commit to snapshot conflicted when writing! " : "WriteSavedGames : commit to snapshot failed when writing! ";
                                TraceLog.logInfo(TAG, status_message);
                            }
                        }
                    });

                }else{
                    String status_message;
                    if (openSnapshotResult.getStatus().getStatusCode() == 4004) {
                        if(mShowProgress)
                            dissmissProgressDialog();
                        saveConflictData(openSnapshotResult);
                        status_message = "WriteSavedGames : open snapshot conflicted when writing! ";
                    } else {
                        if(mShowProgress)
                            dissmissProgressDialog();
                        status_message = "WriteSavedGames : open snapshot failed when writing! ";
                    }

                    TraceLog.logInfo(TAG, status_message);
                }
            }
        });

        return true;
    }

    /**
     * Decodes the bytes from toByteArray as UTF-8, so the same position and limit rules apply to
     * direct buffers.
     */
    private String toUtf8String(ByteBuffer buffer) {
        Charset cs = Charset.forName("UTF-8");

        return new String(toByteArray(buffer), cs);
    }
    /**
     * Posted to the UI thread; does nothing if no progress dialog was ever created.
     */
    private void dissmissProgressDialog(){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
            }
        });
    }

    /**
     * Strings are decoded on the calling thread and the dialog is built on the UI thread.
     * setCancelable(false) leaves only the two buttons to close it; each sets
     * mIsDissmissedConfirmDialog, with mConfirmedResult true for the positive button and false for
     * the negative one.
     */
    private void showConfirmDialog(Object titleObj, Object messageObj, Object positiveTitleObj, Object negativeTitleObj)
    {
        final String title = toUtf8String((ByteBuffer)titleObj);
        final String message = toUtf8String((ByteBuffer)messageObj);
        final String positiveTitle = toUtf8String((ByteBuffer)positiveTitleObj);
        final String negativeTitle = toUtf8String((ByteBuffer)negativeTitleObj);

        // Cleared before posting, so the flag turns true only after a button of this dialog is
        // pressed.
        mIsDissmissedConfirmDialog = false;

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setCancelable(false);

                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedConfirmDialog = true;
                        mConfirmedResult = true;

                    }

                });
                builder.setNegativeButton(negativeTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedConfirmDialog = true;
                        mConfirmedResult = false;

                    }
                });
                builder.create().show();
            }
        });
    }
    /**
     * This dialog stays cancelable: Back closes it and sets mIsDissmissedInfoDialog like OK.
     */
    private void showInfoDialog(Object titleObj, Object messageObj, Object okTitleObj)
    {
        final String title = toUtf8String((ByteBuffer)titleObj);
        final String message = toUtf8String((ByteBuffer)messageObj);
        final String okTitle = toUtf8String((ByteBuffer)okTitleObj);

        // Cleared before the dialog is posted so an earlier dialog's dismissal is not counted.
        mIsDissmissedInfoDialog = false;

        mActivity.runOnUiThread(new Runnable() {
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedInfoDialog = true;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mIsDissmissedInfoDialog = true;
                    }
                });
                builder.create().show();
            }
        });

    }
    /**
     * Each row pairs itemsArray and itemsInfoArray entries at the same index as title and
     * subtitle, so the info array needs at least as many elements. Both arrays must be
     * ByteBuffer[] at runtime, since the casts check the array type.
     */
    private void showListViewDialog(Object titleObj, Object okTitleObj, Object []itemsArray, Object[] itemsInfoArray)
    {
        final String title = toUtf8String((ByteBuffer)titleObj);
        final String okTitle = toUtf8String((ByteBuffer)okTitleObj);

        ByteBuffer[] items_ = (ByteBuffer[])itemsArray;
        ByteBuffer[] items_info_ = (ByteBuffer[])itemsInfoArray;

        final List<Map<String, String>> items = new ArrayList<Map<String, String>>();

        // Items {A, B} with info {a, b} become two rows, A over a and B over b.
        for( int i = 0 ; i < items_.length; i++)
        {
            Map<String, String> map = new HashMap<String, String>();
            map.put("item", toUtf8String(items_[i]));
            map.put("subitem", toUtf8String(items_info_[i]));
            items.add(map);
        }

        final SimpleAdapter adapter = new SimpleAdapter(mActivity, items,
                android.R.layout.simple_list_item_2,
                new String[]{"item","subitem"},
                new int[]{android.R.id.text1,android.R.id.text2}
        );

        // ListView 作成
        final ListView listView = new ListView(mActivity);

        // Resolve the theme's "selected" color
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, resourceId names the color resource, which getColor turns into
        // the highlight used for both the selector and the preselected row.
        mActivity.getTheme().resolveAttribute(android.R.attr.colorActivatedHighlight, typedValue, true);
        @SuppressWarnings("deprecation")
        final int colorActivated = mActivity.getResources().getColor(typedValue.resourceId);
        listView.setSelector(new PaintDrawable(colorActivated));

        listView.setItemsCanFocus(true);
        // Single choice lets only one row be activated at a time.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // ListView にアダプターをセットする
        listView.setAdapter(adapter);

        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "onItemClick: position = " + String.valueOf(position));
                // Only the last tapped position is kept; it stays -1 if OK is pressed without a
                // tap.
                mListViewSelectedNum = position;
            }
        });

        // Reset on the calling thread before the dialog is posted, so both values belong to this
        // dialog only.
        mIsDissmissedListViewDialog = false;
        mListViewSelectedNum = -1;

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setCancelable(false);
                builder.setTitle(title);
                builder.setView(listView);
                builder.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedListViewDialog = true;
                    }
                });
                builder.create().show();
                listView.setSelection(mListViewSelectedNum);
                // With no row selected, getSelectedView returns null and only a log line is
                // written.
                View view = listView.getSelectedView();
                if(view != null)
                    view.setBackgroundColor(colorActivated);
                else
                {
                    Log.i(TAG, "getSelectedView() == null");
                }

            }
        });

    }


    /**
     * One ProgressDialog instance is shared: each call replaces its message and shows it again,
     * and the user cannot cancel it.
     */
    private void showProgressDialog(final String message){

        mActivity.runOnUiThread(new Runnable() {

            public void run() {
                if(mProgressDialog == null)
                    mProgressDialog = new ProgressDialog(mActivity);

                mProgressDialog.setMessage(message);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        });
    }
    /**
     * Same as showProgressDialog, but the message arrives as a UTF-8 ByteBuffer.
     */
    private void showProgressDialogBinding(Object messageObj){
        showProgressDialog(toUtf8String((ByteBuffer)messageObj));
    }

    /**
     * Shows a single-choice list with nothing preselected. Tapping a choice stores its index in
     * mSelectedNum without closing; only OK closes it, setting mIsDissmissedSelectDialog even when
     * mSelectedNum is still -1.
     */
    private void showSelectDialog(Object titleObj, Object okTitleObj, Object[] itemsObj)
    {
        final String title = toUtf8String((ByteBuffer)titleObj);
        final String okTitle = toUtf8String((ByteBuffer)okTitleObj);

        ByteBuffer[] items_ = (ByteBuffer[])itemsObj;
        String [] items =  new String[items_.length];

        int i = 0;
        for (ByteBuffer item:items_)
        {
            items[i++] = toUtf8String(item);
        }


        mIsDissmissedSelectDialog = false;
        mSelectedNum = -1;

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setCancelable(false);
                builder.setTitle(title);
                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedNum = which;
                    }

                });
                builder.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedSelectDialog = true;

                    }

                });
                builder.create().show();
            }
        });
    }

}
