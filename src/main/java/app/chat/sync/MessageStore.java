/*
 * Stores chat messages in an SQLite table keyed by room name and message time, and reads them back
 * as JSON. The constructor creates the table on the given database, and every query then uses that
 * shared handle. Each query binds room names through ? placeholders, runs rawQuery, and hands the
 * cursor to cursorToJsonArray or cursorToJsonObject. Those helpers pass every value through
 * decodeColumn, so messageText, senderJid and extension come back decrypted. Every query closes
 * its cursor in finally and returns null if SQLite or JSON parsing raises.
 */
package app.chat.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MessageStore {
    /**
     * Set only by the constructor and read by every query method.
     */
    public SQLiteDatabase database;

    /**
     * Chat DB 구성
     * @param database
     */
    public MessageStore(SQLiteDatabase database) {
        // A failure while creating the table is logged and not rethrown, so the object is still
        // built. Later queries then fail on their own and return null.
        try {
            this.database = database;
            // The composite primary key allows only one row per room for a given messageTime.
            this.database.execSQL("CREATE TABLE IF NOT EXISTS chat_message(" +
                    "roomId INT," +
                    "roomName VARCHAR(200) NOT NULL," +
                    "messageText TEXT," +
                    "senderJid VARCHAR(100) ," +
                    "messageType VARCHAR(10)," +
                    "messageTime LONG NOT NULL," +
                    "fileName VARCHAR(200)," +
                    "extension VARCHAR(500)," +
                    "PRIMARY KEY(roomName,messageTime));");

        } catch (SQLiteException e) {
            Log.e("error", e.getMessage());
        }
    }

    /**
     * 컬럼별 암호화된 항목 복호화
     * @param columnName
     * @param value
     * @return
     */
    public final String decodeColumn(String columnName, String value) {
        // Only these three columns go through MessageCipher.decrypt. Any other column passes
        // through unchanged, so "fileName" or "roomName" is returned exactly as read.
        if (columnName.equals("messageText")
            || columnName.equals("senderJid")
            || columnName.equals("extension")) {
            return MessageCipher.decrypt(value);
        }

        return value;
    }

    /**
     * Cursor to JSONArray
     * @param cursor
     * @return
     */
    public final JSONArray cursorToJsonArray(Cursor cursor) throws JSONException {
        // A null cursor gives null rather than an empty array, so callers must handle both.
        if (cursor == null) {
            return null;
        }

        JSONArray resultJsonArray = new JSONArray();

        // Each remaining row becomes one JSON object keyed by column name. Values are read with
        // getString, so numeric columns such as messageTime appear as strings.
        while (cursor.moveToNext()) {
            JSONObject jsonObj = new JSONObject();

            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String decoded = decodeColumn(
                        cursor.getColumnName(i),
                        cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i)))
                );

                jsonObj.put(
                    cursor.getColumnName(i),
                    decoded
                );
            }

            resultJsonArray.put(jsonObj);
        }

        return resultJsonArray;
    }

    /**
     * Cursor to JSONObject
     * @param cursor
     * @return
     * @throws JSONException
     */
    public final JSONObject cursorToJsonObject(Cursor cursor) throws JSONException {
        // All rows write into the same object. With one row it holds that row; with several, each
        // later row overwrites the same keys, so only the last row's values remain. With none, the
        // object is empty.
        JSONObject jsonObj = new JSONObject();

        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String decoded = decodeColumn(
                        cursor.getColumnName(i),
                        cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i)))
                );

                jsonObj.put(
                        cursor.getColumnName(i),
                        decoded
                );
            }
        }

        return jsonObj;
    }

    /**
     * 파라미터(roomName, messageTime)로 메시지 1건만 조회
     * @param roomName
     * @param messageTime
     * @return
     */
    public JSONObject selectChatInfo(String roomName,long messageTime) {

        // messageTime is formatted into the SQL text, while roomName stays a ? placeholder bound
        // in rawQuery.
        String selectChatInfoSQL = String.format("SELECT %s,%s,%s,%s,%s,%s,%s " +
                        "FROM %s " +
                        "WHERE %s= ? " +
					    "AND %s = '%d' ",
                MessageWriter.MessageColumns.messageTime,
                MessageWriter.MessageColumns.roomName,
                MessageWriter.MessageColumns.messageText,
                MessageWriter.MessageColumns.senderJid,
                MessageWriter.MessageColumns.messageType,
                MessageWriter.MessageColumns.fileName,
                MessageWriter.MessageColumns.extension,

                MessageWriter.TABLE_NAME_MESSAGE,
                MessageWriter.MessageColumns.roomName,
                MessageWriter.MessageColumns.messageTime,messageTime
        );

        Cursor cursor = null;
        JSONObject jsonObject = null;

        try {
            // String.valueOf turns a null roomName into the text "null", which is then bound as
            // that literal.
            cursor = database.rawQuery(selectChatInfoSQL, new String[]{String.valueOf(roomName)});
            jsonObject = cursorToJsonObject(cursor);

        } catch (SQLiteException|JSONException e) {
            Log.e("test", "selectChatInfoSQL:", e);
            // The finally block still closes the cursor before this null is returned.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return jsonObject;
    }


    /**
     * Returns the room's messages whose time falls in the half-open range fromTime to toTime,
     * oldest first. For example, from 1000 to 2000 includes 1000 but excludes 2000.
     */
    public JSONArray selectChatList(String roomName , long fromTime , long toTime) {
        String selectChatListSQL = String.format("SELECT %s,%s,%s,%s,%s,%s,%s "
                        +"FROM %s "
                        +"WHERE %s= ? "
                        +"AND %s >= '%d' AND %s < '%d' "
                        +"ORDER BY %s ASC" ,
                MessageWriter.MessageColumns.messageTime,
                MessageWriter.MessageColumns.roomName,
                MessageWriter.MessageColumns.messageText,
                MessageWriter.MessageColumns.senderJid,
                MessageWriter.MessageColumns.messageType,
                MessageWriter.MessageColumns.fileName,
                MessageWriter.MessageColumns.extension,

                MessageWriter.TABLE_NAME_MESSAGE,
                MessageWriter.MessageColumns.roomName,

				MessageWriter.MessageColumns.messageTime, fromTime,
				MessageWriter.MessageColumns.messageTime, toTime,

				MessageWriter.MessageColumns.messageTime
        );

        Cursor cursor = null;
        JSONArray resultArray = null;
        try {
            cursor = database.rawQuery(selectChatListSQL, new String[]{String.valueOf(roomName)});
            resultArray = cursorToJsonArray(cursor);
        } catch (SQLiteException|JSONException e) {
            Log.e("test", "selectChatListSQL:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Stays null if the query or the JSON conversion failed.
        return resultArray;
    }

    /**
     * 현재 메시지 시간, 파라미터 개수를 입력받아서
     * 해당하는 메시지 리스트들의 max, min 값을 추출함.
     * @param roomName
     * @param messageTime
     * @param limite
     * @return
     */
    public JSONObject selectMessagePage(String roomName, long messageTime, int limite) {
        // The inner query takes up to limite of the newest messages strictly older than
        // messageTime. The outer query returns their largest and smallest time and their count.
        // Example: times 10, 20, 30, 40 with messageTime 40 and limite 2 select 30 and 20, giving
        // max 30, min 20 and count 2.
        String selectMessagePageSQL = "SELECT MAX ( " + MessageWriter.MessageColumns.messageTime + " ) AS maxMessageTime, MIN (" + MessageWriter.MessageColumns.messageTime + ") AS minMessageTime, COUNT(*) messageCnt  " +
                "FROM (  " +
                "SELECT  " + MessageWriter.MessageColumns.messageTime +
                " FROM  " + MessageWriter.TABLE_NAME_MESSAGE +
                " WHERE  " + MessageWriter.MessageColumns.roomName + "= ? AND " + MessageWriter.MessageColumns.messageTime + " < '%d' " +
                " ORDER BY " + MessageWriter.MessageColumns.messageTime +   " DESC  " +
                "LIMIT '%d' " +
                ") A";

        // Fills the two %d slots in order, messageTime then limite, and leaves the room-name ? for
        // rawQuery.
        selectMessagePageSQL = String.format(selectMessagePageSQL,
                    messageTime,
            		limite
            );

        Cursor cursor = null;
        JSONObject jsonObject = null;

        try {
            cursor = database.rawQuery(selectMessagePageSQL, new String[]{String.valueOf(roomName)});
            jsonObject = cursorToJsonObject(cursor);

        } catch (SQLiteException|JSONException e) {
            Log.e("test", "selectMessagePageSQL:", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return jsonObject;
    }

    /**
     * roomList is JSON array text whose objects each carry a roomName. The method matches rows in
     * any of those rooms whose messageText contains the search term, and returns all columns
     * decoded.
     */
    public JSONArray searchMessages(String roomList, String what) {
        try {
            String roomListStr  = " (";
            List<String> selectionArgs = new ArrayList<>();

            // Invalid roomList text, or an element without roomName, raises JSONException, which
            // the outer catch turns into a null result.
            JSONArray roomNames =  new JSONArray(roomList);
            for(int i = 0; i < roomNames.length(); i++) {
                roomListStr += "?";
                selectionArgs.add(roomNames.getJSONObject(i).get("roomName").toString());

                // A comma goes after every placeholder except the last, so two rooms give " (?,?)
                // ".
                if( i != (roomNames.length() -1)) {
                    roomListStr += ",";
                }
            }

            roomListStr += ") ";
            // The search term is the last argument, matching the LIKE placeholder that follows the
            // IN list; its $, % and _ are escaped with the ESCAPE character so they match themselves.
            selectionArgs.add(String.valueOf(what).replace("$", "$$").replace("%", "$%").replace("_", "$_"));

            String selectMessageSQL = "SELECT * " +
                    " FROM  " + MessageWriter.TABLE_NAME_MESSAGE +
                    " WHERE " +  MessageWriter.MessageColumns.roomName + " IN " + roomListStr +
                    " AND " +  MessageWriter.MessageColumns.messageText + " LIKE ('%' || ? || '%') " +
                    "ESCAPE '$' ";

            Cursor cursor = null;
            JSONArray resultArray = null;
            try {
                // The argument order matches the placeholders: one room name per IN slot, then the
                // escaped term.
                cursor = database.rawQuery(selectMessageSQL, selectionArgs.toArray(new String[0]));
                resultArray = cursorToJsonArray(cursor);


            } catch (SQLiteException | JSONException e) {
                Log.e("test", "selectMessagePageSQL:", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return resultArray;
        } catch (JSONException e) {
            Log.e("test", "selectMessagePageSQL:", e);
        }

        return null;
    }
}
