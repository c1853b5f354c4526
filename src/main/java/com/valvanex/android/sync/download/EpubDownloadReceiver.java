/*
 * Opens the item the screen is waiting for once its download finishes. mCurrentItemId, set through
 * the setter, selects that item. onFinish acts only on a successful finish of exactly that id
 * whose stored mime type (column 8 of the content row) contains "epub" or "octet-stream"; it then
 * asks ContentUtils to open it 300 ms later on mHandler.
 */
package com.valvanex.android.sync.download;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.utils.ContentUtils;

public class EpubDownloadReceiver extends DownloadReceiver {

	private String mCurrentItemId;
	private Context mContext;
	
	/**
	 * Created with the Looper of the constructing thread, so the delayed open runs on that thread;
	 * building the receiver on a thread without a Looper throws.
	 */
	private Handler mHandler = new Handler();
	
	public EpubDownloadReceiver(Context context) {
	    mContext = context;
	}

	@Override
	public void onStart(String itemId) {
		super.onStart(itemId);
		if(mCurrentItemId == null || "".equals(mCurrentItemId)) {
			return;
		}
	}

	@Override
	public void onFinish(String itemId, int status) {
		super.onFinish(itemId, status);
        if(mCurrentItemId == null || "".equals(mCurrentItemId)) {
            return;
        }
        final String id = itemId;
        
        // open the downloaded item if it is an epub
        if(status == DownloadInfo.STATUS_SUCCESS && mCurrentItemId.equals(itemId)) {
            Cursor c = DatabaseHelper.getInstance().getContentById(mCurrentItemId);
            if(c != null) {
              if(c.moveToFirst()) {
                  String mimeType = c.getString(8);
                  if(mimeType != null && (mimeType.contains("epub") || mimeType.contains("octet-stream"))) {
                      mHandler.postDelayed(new Runnable() {
                          
                          @Override
                          public void run() {
                              ContentUtils.getInst().open(mContext, id);
                          }
                      }, 300);
                  }
              }
              c.close();
            }
        }
	}

	public String getCurrentItemId() {
		return mCurrentItemId;
	}

	public void setCurrentItemId(String mCurrentItemId) {
		this.mCurrentItemId = mCurrentItemId;
	}
}
