/*
 * Keeps the local SQLite tables friend and chat in step with the server and feeds the chat and
 * friend screens. GET_FRIEND and GET_CHAT_NOTREAD_NET post the uid and stored sign, parse a "list"
 * array and write rows on the OkHttp worker thread. They then hand screen updates to
 * FriendActivity, ChatActivity or MainActivity through each screen's static that field when it is
 * set. UpdateType posts a type change and copies it to the local row only when the server accepts
 * it. GET_LOCA_CHAT runs on the caller's thread, reads one page of table chat and passes it as
 * JSON text to ChatActivity.ShowChatList, leaving the page count in ChatPageCount.
 */
package com.fenvirix.midian;

import Api.Notification;
import Api.ShowMessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;
import android.view.View;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Friend list, local chat pages, offline messages and friendship type. Server calls run through
 * OkHttp enqueue, so their callbacks are on worker threads and hand view work to the UI thread.
 */
public class ChatUtils {
    /** Rows of one chat page. */
    private static final int PAGE_SIZE = 20;
    /** Number of pages of the chat last read by GET_LOCA_CHAT, at least 1. */
    public static int ChatPageCount = 1;

    /**
     * Fetches the friend list from the server into table friend (one row per UID and Friend_UID;
     * the remark _Nickname is kept), then refreshes FriendActivity when it is open.
     */
    public static void GET_FRIEND() {
        // The query string picks the server function. sign falls back to an empty string when none
        // is stored.
        String url = App.DefaultUrl + "?data=midian&file=midian&func=get_friend";
        RequestBody body = new FormBody.Builder()
                .add("uid", App.UID + "")
                .add("sign", App.sh.getString("sign", ""))
                .build();
        // enqueue returns at once, so GET_FRIEND finishes before the table is updated.
        new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MSG", "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it.
                String str = response.body().string();
                try {
                    JSONArray list = new JSONObject(str).getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject f = list.getJSONObject(i);
                        int friendUid = f.getInt("uid");
                        ContentValues values = new ContentValues();
                        values.put("UserID", f.getString("userid"));
                        values.put("Nickname", f.getString("nickname"));
                        values.put("Image", f.getString("image"));
                        values.put("Type", f.getInt("type"));
                        String[] where = new String[]{App.UID + "", friendUid + ""};
                        // The row is updated first and inserted only when no row matched, so each
                        // UID and Friend_UID pair stays a single row. _Nickname, MessageNumber and
                        // Updatetime are not in values, so an existing remark and unread count
                        // survive the refresh.
                        int updated = App.db.update("friend", values, "UID=? and Friend_UID=?", where);
                        if (updated == 0) {
                            // A new row also gets its key columns, a zero unread count and the
                            // current time in epoch seconds.
                            values.put("UID", App.UID);
                            values.put("Friend_UID", friendUid);
                            values.put("MessageNumber", 0);
                            values.put("Updatetime", (int) (System.currentTimeMillis() / 1000));
                            App.db.insert("friend", null, values);
                        }
                    }
                    // The refresh runs only after the whole list is written. A JSONException
                    // partway through keeps the rows already written and skips the refresh.
                    RefreshFriendActivity();
                } catch (JSONException e) {
                    Log.e("MSG", "ERROR:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads page `page` (1 = newest) of the local chat with friendUid, newest first, sets
     * ChatPageCount and hands the rows to ChatActivity.ShowChatList with sp.
     */
    public static void GET_LOCA_CHAT(int friendUid, int sp, int page) {
        // The condition matches both directions of the conversation, so the arguments give
        // friendUid and App.UID twice, in swapped order.
        String where = "(FromUid=? and ToUid=?) or (FromUid=? and ToUid=?)";
        String[] args = new String[]{friendUid + "", App.UID + "", App.UID + "", friendUid + ""};
        long total = DatabaseUtils.longForQuery(App.db, "select count(*) from chat where " + where, args);
        // This is a ceiling division with a floor of 1. For example, 41 rows give (41 + 19) / 20 =
        // 3 pages, 40 rows give 2, and an empty chat still gives 1.
        ChatPageCount = (int) Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);

        JSONArray chatlogs = new JSONArray();
        String[] pageArgs = new String[]{friendUid + "", App.UID + "", App.UID + "", friendUid + "",
                PAGE_SIZE + "", ((page - 1) * PAGE_SIZE) + ""};
        Cursor cur = App.db.rawQuery("select * from chat where " + where + " order by id desc limit ? offset ?", pageArgs);
        try {
            while (cur.moveToNext()) {
                JSONObject row = new JSONObject();
                row.put("_ID", cur.getInt(cur.getColumnIndex("id")));
                row.put("_MessageId", cur.getInt(cur.getColumnIndex("MessageId")));
                // textOf keeps the JSON values non-null. Mediaurl defaults to the text "null", the
                // same form GET_CHAT_NOTREAD_NET stores for an empty media url.
                row.put("_Message", textOf(cur, "Message", ""));
                row.put("_Yingyong", textOf(cur, "Yingyong", ""));
                row.put("_Mediaurl", textOf(cur, "Mediaurl", "null"));
                row.put("_ToUid", cur.getInt(cur.getColumnIndex("ToUid")));
                row.put("_FromUID", cur.getInt(cur.getColumnIndex("FromUid")));
                row.put("_Inputtime", cur.getInt(cur.getColumnIndex("Inputtime")));
                row.put("_IsRead", cur.getInt(cur.getColumnIndex("IsRead")));
                chatlogs.put(row);
            }
        } catch (JSONException e) {
            Log.e("MSG", "ERROR:" + e.getMessage());
        }
        cur.close();
        // This runs on the caller's thread; GET_CHAT_NOTREAD_NET reaches it through runOnUiThread.
        ChatActivity.ShowChatList(chatlogs.toString(), sp);
    }

    /**
     * Fetches the messages the server kept while this device was offline, stores each one whose
     * MessageId is not yet in table chat, then refreshes the open chat, the friend list, the
     * notification and the unread badge.
     */
    public static void GET_CHAT_NOTREAD_NET() {
        String url = App.DefaultUrl + "?data=midian&file=message&func=get_notread";
        RequestBody body = new FormBody.Builder()
                .add("uid", App.UID + "")
                .add("sign", App.sh.getString("sign", ""))
                .build();
        new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MSG", "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                try {
                    JSONArray list = new JSONObject(str).getJSONArray("list");
                    // added counts only newly stored rows. lastMessage ends as the last new text
                    // in list order and feeds the notification. forOpenChat records whether any
                    // new row came from the friend whose chat is open.
                    int added = 0;
                    boolean forOpenChat = false;
                    String lastMessage = "";
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject m = list.getJSONObject(i);
                        int messageId = m.getInt("messageid");
                        int fromUid = m.getInt("fromuid");
                        String mediaurl = m.getString("mediaurl");
                        // Rows are matched by the server's MessageId, so a message already in
                        // table chat is not stored twice.
                        Cursor cursor = App.db.rawQuery("select id from chat where MessageId=? limit 1", new String[]{messageId + ""});
                        int scount = cursor.getCount();
                        cursor.close();
                        if (scount == 0) {
                            // Each new row is stored as unread and addressed to App.UID; an empty
                            // mediaurl is saved as the text "null".
                            App.db.execSQL("insert into chat(MessageId,ToUid,FromUID,Message,Inputtime,IsRead,Yingyong,Mediaurl) values (?,?,?,?,?,0,?,?)",
                                    new Object[]{messageId, App.UID, fromUid, m.getString("message"), m.getLong("inputtime"),
                                            m.getString("yingyong"), mediaurl.equals("") ? "null" : mediaurl});
                            added++;
                            lastMessage = m.getString("message");
                            if (fromUid == ChatActivity.Friend_UID) {
                                forOpenChat = true;
                            }
                        }
                    }
                    // When every message was already stored, no notification is shown and the
                    // friend list is not refreshed.
                    if (added > 0) {
                        Notification.createNotification(App.AppContext, App.AppContext.getResources().getString(R.string.app_name), lastMessage);
                        RefreshFriendActivity();
                    }
                    // The open chat's Datas_Chat is cleared and reloaded from page 1 with sp 0 on
                    // ChatActivity's UI thread, because list views read that list.
                    if (forOpenChat && ChatActivity.that != null) {
                        ChatActivity.that.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChatActivity.Datas_Chat.clear();
                                GET_LOCA_CHAT(ChatActivity.Friend_UID, 0, 1);
                            }
                        });
                    }
                    // The badge is refreshed even when nothing was added. ShowMessageNumber
                    // touches views, so it is posted to MainActivity's UI thread.
                    if (MainActivity.that != null) {
                        MainActivity.that.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.ShowMessageNumber();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("MSG", "ERROR:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets the friendship type with friendUid on the server (3 = no longer in contact) and, when
     * the server accepts it, in the local friend row.
     */
    public static void UpdateType(int type, int friendUid) {
        String url = App.DefaultUrl + "?data=midian&file=midian&func=update_type";
        RequestBody body = new FormBody.Builder()
                .add("uid", App.UID + "")
                .add("friend_uid", friendUid + "")
                .add("type", type + "")
                .build();
        new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MSG", "onFailure: " + e.getMessage());
                ShowMessage.ShowToast("网络访问错误，请检查网络连接状态");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                try {
                    int code = new JSONObject(str).getInt("code");
                    // Any positive code counts as accepted. Only then is the local row changed, so
                    // table friend does not take a type the server refused.
                    if (code > 0) {
                        App.db.execSQL("update friend set Type=? where UID=? and Friend_UID=?", new Object[]{type, App.UID, friendUid});
                        RefreshFriendActivity();
                    } else {
                        ShowMessage.ShowToast("操作失败");
                    }
                } catch (JSONException e) {
                    Log.e("MSG", "ERROR:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /** Text of a column, or def when it is null. */
    private static String textOf(Cursor cur, String column, String def) {
        String s = cur.getString(cur.getColumnIndex(column));
        return s == null ? def : s;
    }

    /** Reloads the friend list from table friend on the UI thread when FriendActivity is open. */
    private static void RefreshFriendActivity() {
        // FriendActivity.that is checked again inside the Runnable, because it may be null by the
        // time the UI thread runs it.
        FriendActivity activity = FriendActivity.that;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (FriendActivity.that == null) {
                    return;
                }
                // FriendActivity.GET_FRIEND reloads Datas from the local table. When rows exist,
                // the empty-list tip is hidden and the list shown; nothing here hides the list
                // again.
                FriendActivity.GET_FRIEND();
                if (FriendActivity.Datas.size() > 0) {
                    FriendActivity.that.findViewById(R.id.tips).setVisibility(View.GONE);
                    FriendActivity.RecyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
