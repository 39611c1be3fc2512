/*
 * Stores and reads notification history rows through Room. The constructor builds an insertion
 * adapter that maps a NotificationEntity's getters onto the eight placeholders of an INSERT
 * statement. insert runs that adapter inside a transaction. getByUserId selects one user's rows
 * and rebuilds entities column by column. Both methods share the RoomDatabase given to the
 * constructor, and the column names written must match those read back.
 */
package app.data.notification;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.EntityInsertionAdapter;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class NotificationDaoImpl implements NotificationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NotificationEntity> __insertionAdapterOfNotificationEntity;

  public NotificationDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotificationEntity = new EntityInsertionAdapter<NotificationEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a bound id of 0 into NULL, so SQLite picks the key. OR ABORT makes a
        // constraint conflict throw instead of replacing the row.
        return "INSERT OR ABORT INTO `notification_history` (`notification_id`,`ticket_no`,`not_type`,`title`,`resume`,`date`,`user_id`,`logged`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final NotificationEntity value) {
        // Placeholder positions follow the column list in createQuery. Reordering either one
        // without the other stores values in the wrong columns.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTicketNo());
        // Nullable text fields bind SQL NULL explicitly, because bindString does not take null.
        if (value.getNotType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNotType());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getResume() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getResume());
        }
        if (value.getDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDate());
        }
        stmt.bindLong(7, value.getUserId());
        // The boolean is stored as 1 or 0. getByUserId reads any nonzero value back as true.
        final int _tmp = value.isLogged() ? 1 : 0;
        stmt.bindLong(8, _tmp);
      }
    };
  }

  @Override
  public void insert(final NotificationEntity notification) {
    this.__db.assertNotSuspendingTransaction();
    // If insert throws, for example on an aborted conflict, setTransactionSuccessful is skipped
    // and endTransaction rolls the insert back.
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfNotificationEntity.insert(notification);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public List<NotificationEntity> getByUserId(final int userId) {
    // Rows come back with the highest notification_id first. A user with no rows yields an empty
    // list, not null.
    final String _sql = "SELECT * FROM notification_history WHERE user_id IS ? ORDER BY notification_id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are looked up by name once before the loop. A missing column throws here rather
      // than returning partial entities.
      final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_id");
      final int _cursorIndexOfTicketNo = CursorUtil.getColumnIndexOrThrow(_cursor, "ticket_no");
      final int _cursorIndexOfNotType = CursorUtil.getColumnIndexOrThrow(_cursor, "not_type");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfResume = CursorUtil.getColumnIndexOrThrow(_cursor, "resume");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfLogged = CursorUtil.getColumnIndexOrThrow(_cursor, "logged");
      // The list is presized to the cursor's row count.
      final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final int _tmpTicketNo;
        _tmpTicketNo = _cursor.getInt(_cursorIndexOfTicketNo);
        final String _tmpNotType;
        _tmpNotType = _cursor.getString(_cursorIndexOfNotType);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpResume;
        _tmpResume = _cursor.getString(_cursorIndexOfResume);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        final boolean _tmpLogged;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfLogged);
        _tmpLogged = _tmp != 0;
        final NotificationEntity _item;
        // The constructor takes no id, so the key column is read separately and applied with
        // setId.
        _item = new NotificationEntity(_tmpTicketNo,_tmpNotType,_tmpTitle,_tmpResume,_tmpDate,_tmpUserId,_tmpLogged);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfNotificationId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query run even when reading fails, so neither
      // leaks.
      _cursor.close();
      _statement.release();
    }
  }
}
