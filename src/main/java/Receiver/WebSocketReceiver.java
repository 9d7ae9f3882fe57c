/*
 * Replaces the shared App.webSocket with a new OkHttp WebSocket each time this broadcast arrives.
 * The listener only logs open, text, binary and failure events and sends nothing of its own. When
 * the server starts to close the connection, the listener answers with close code 1000.
 */
package Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenvirix.midian.App;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("TBA","---------------- WebSocketReceiver -------------------------");
        // Each broadcast closes the earlier socket, then builds a new client and socket and
        // replaces App.webSocket with it.
        if (App.webSocket != null) App.webSocket.close(1000, null);
        // OkHttp accepts an https URL here and upgrades the connection to a WebSocket.
        // newWebSocket returns at once and connects in the background, so App.webSocket is
        // assigned before onOpen runs.
        App.webSocket = new OkHttpClient().newWebSocket(new Request.Builder()
                .url("https://chat-server.example/wss").build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.e("TBA","连接成功");
            }
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.e("TBA",">>>"+text);
            }
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                Log.e("TBA",">>>"+bytes);
            }
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the peer's close frame with code 1000 completes the closing handshake.
                webSocket.close(1000, null);
            }
            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Nothing is retried here; App.webSocket keeps pointing at the failed socket until
                // the next broadcast replaces it.
                Log.e("TBA","连接失败");
            }
        });
    }
}
