/*
 * Runs a two-way sync of bookmarks between the local Bookmark table and a remote service reached
 * through the client's SyncBookmark. call() walks every row of the SyncBookmark table and, for
 * each book and user pair, builds a MySyncData and passes it to SyncTable.sync together with
 * myDataAdapter, which supplies the id and dates for both local and remote records. MySyncData
 * maps local reads and writes onto the Bookmark table and remote ones onto SyncBookmark, each
 * scoped to one book and user. Without a SyncBookmark from the client the task returns false.
 */
package com.valteza.epub3reader.ParamBean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.db.SyncTable;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.epub3reader.Setting;
import com.valteza.epub3reader.db.Bookmark;
import com.valteza.epub3reader.db.Db;
import com.valteza.epub3reader.db.MySQLiteManager;

import java.util.Iterator;
import java.util.List;

/**
 * 类说明 笔记下载上传 的参数
 * 
 * 
 */
public class SyncBookmarkParamBean extends ParamBean {
	public static String TAG = SyncBookmarkParamBean.class.getSimpleName();
	/**
	 * Serves as both the local and the remote adapter, because both sides hold Bookmark objects.
	 */
	SyncTable.DataAdapter<Bookmark> myDataAdapter = new SyncTable.DataAdapter<Bookmark>() {

		@Override
		public long getId(Bookmark data) {
			return data.id();
		}

		@Override
		public long getCreateDate(Bookmark data) {
			return data.create_date();
		}

		@Override
		public long getUpdateDate(Bookmark data) {
			return data.update_date();
		}
	};

	Context context;


	/**
	 * 同步笔记的组参
	 */
	public SyncBookmarkParamBean(Context context) {
		this.context = context;

	}

	@Override
	public SyncTask<?> getSyncTask() {
		return new SimpleSyncTask<Boolean>(new SimpleSyncTask.SimpleCallable<Boolean>() {
			// These fields are set when getSyncTask builds the callable, so a client configured
			// afterwards is not seen by this task.
			BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
			SyncBookmark syncBookmark = Setting.getInstance().getClient()
					.getSyncBookmark();
			SyncTable<Bookmark, Bookmark> syncTable = new SyncTable<Bookmark, Bookmark>(
					context, Bookmark.class);

			@Override
			public void stop() {
			}

			@Override
			public void delete() {
			}

			@Override
			public Boolean call() throws Exception {
				Log.d(TAG, "start-----");
				// Returns false without any state change when the client offers no bookmark
				// service.
				if (syncBookmark == null) {
					return false;
				}
				Cursor cur = db.query("SELECT * FROM SyncBookmark", null);
				if (cur != null) {
					try {
					while (cur.moveToNext()) {
						Log.d(TAG, "book_id=" + Db.getString(cur, "book_id")
								+ ";user_id" + Db.getString(cur, "user_id"));
						// The SyncBookmark row's _id becomes the associated id of the per-pair
						// sync data.
						syncTable.sync(new MySyncData(Db.getString(cur,
								"book_id"), Db.getLong(cur, "user_id"), Db
								.getLong(cur, "_id"), syncBookmark),
								myDataAdapter, myDataAdapter);
					}
					} finally {
						// The finally block closes the cursor even if a sync throws.
						cur.close();
					}
				}
				stateChange(SyncTask.State.STOP, 100);
				Log.d(TAG, "end-----");
				return true;
			}

		});

	}

	class MySyncData implements SyncTable.SyncData<Bookmark, Bookmark> {
		BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
		/**
		 * The class's full name, returned by getTableName.
		 */
		String tableName = Bookmark.class.getName();
		SyncBookmark syncBookmark;
		String bookId;
		long userId;
		long associatedId;

		public MySyncData(String book_id, long user_id, long associatedId,
				SyncBookmark syncBookmark) {
			this.bookId = book_id;
			this.userId = user_id;
			this.associatedId = associatedId;
			this.syncBookmark = syncBookmark;
		}

		@Override
		public Iterator<Bookmark> getRemoteDatas() {
			return syncBookmark.getBookmarks(bookId, userId).iterator();
		}

		@Override
		public long addData2Remote(Bookmark data) {
			return syncBookmark.addBookmark(data, bookId, userId);
		}

		@Override
		public Bookmark getRemoteData(long remoteId) {
			// No single remote bookmark is fetched; this always returns null.
			return null;
		}

		@Override
		public boolean modifyRemoteData(long remoteId, Bookmark data) {
			return syncBookmark.modifyBookmark(remoteId, data, bookId, userId);
		}

		@Override
		public boolean deleteRemoteData(long remoteId) {
			return syncBookmark.deleteBookmark(remoteId, bookId, userId);
		}

		@Override
		public Iterator<Bookmark> getLocalDatas() {
			return new Iterator<Bookmark>() {
				// The query runs when getLocalDatas is called, not at the first hasNext.
				Cursor cur = db
						.query("SELECT * FROM Bookmark WHERE book_id = ? and user_id = ?",
								String.valueOf(MySyncData.this.bookId),
								String.valueOf(MySyncData.this.userId));

				@Override
				public boolean hasNext() {
					// Peeks by moving forward and then back. At the end the cursor is closed and
					// set to null, so next then returns null.
					boolean ans = cur == null ? false : cur.moveToNext();
					if (ans)
						cur.moveToPrevious();
					else if (cur != null && !cur.isClosed()) {
						cur.close();
						cur = null;
					}
					return ans;
				}

				@Override
				public Bookmark next() {
					if (cur == null || cur.isClosed())
						return null;
					cur.moveToNext();
					Bookmark ans = Bookmark.MAPPER.call(cur);
					return ans;
				}
			};
		}

		@Override
		public long addData2Local(Bookmark data) {
			// Inserts a new row built from data's fields, leaving out its id, and returns what
			// db.insert returns.
			long id = db.insert("Bookmark", Bookmark.createBookmark(data
					.name(), data.content(), data.selection(), data.book_id(),
					data.page_id(), data.user_id(), data.create_date(), data
							.update_date(),data.order()));
			return id;
		}

		@Override
		public Bookmark getLocalData(long localId) {
			Bookmark data = null;
			Cursor cur = db.query("SELECT * FROM Bookmark WHERE _id = ? ",
					String.valueOf(localId));
			if(cur!=null){
				if (cur.moveToFirst()) {
					data = Bookmark.MAPPER.call(cur);
				} 
				cur.close();
			}
			return data;
		}

		@Override
		public boolean modifyLocalData(long localId, Bookmark data) {
			boolean flag = false;
			Cursor cur = db.query("SELECT * FROM Bookmark WHERE _id = ? ",
					String.valueOf(localId));
			if(cur!=null){
				if (cur.moveToFirst()) {
					Bookmark self = Bookmark.MAPPER.call(cur);
					// Keeps the stored create_date and takes every other field from data; returns
					// true only when the update changed at least one row.
					ContentValues conv = Bookmark.createBookmark(data.name(),
							data.content(), data.selection(), data.book_id(),
							data.page_id(), data.user_id(), self.create_date(),
							data.update_date(),data.order());
					if (db.update("Bookmark", conv, "_id = ? ",
							new String[] { String.valueOf(self.id()) }) > 0) {
						flag = true;
					}
				}
				cur.close();
			}
			return flag;
		}

		@Override
		public boolean deleteLocalData(long localId) {
			// Returns true whether or not a row matched.
			db.delete("Bookmark", "_id = ?", String.valueOf(localId));
			return true;
		}

		@Override
		public String getTableName() {
			return tableName;
		}

		@Override
		public long getAssociatedId() {
			return associatedId;
		}
	}

	/**
	 * Remote bookmark operations, each limited to one book and user; addData2Remote widens
	 * addBookmark's int result to long.
	 */
	public interface SyncBookmark {
		public int addBookmark(Bookmark bookmark, String book_id, long user_id);

		public boolean deleteBookmark(long bookmarkId, String book_id,
				long user_id);

		public boolean modifyBookmark(long bookmarkId, Bookmark bookmark,
				String book_id, long user_id);

		public List<Bookmark> getBookmarks(String book_id, long user_id);
	}

}
