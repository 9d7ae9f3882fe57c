/*
 * Sends the stored sign, the push chat id, the caller's type and a user id to the member endpoint,
 * and reconciles the reply with local preferences. The request runs asynchronously on OkHttp's
 * queue, so GET_USER returns before any reply arrives. If the server answers with a positive code
 * and the same sign that is stored locally, the profile fields are committed through App.editor
 * and App.Sign and App.UID are updated. A different sign clears all preferences and ends the
 * process.
 */
package Api;

import android.util.Log;

import com.fenvirix.midian.App;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUtil
{
    //查询用户信息，并校验本地保存的sign
    public static void GET_USER( String type, int uid)
    {
        //全局变量初始值是0，避免未登录时的调用
        if (uid > 0)
        {
            //查询服务器，看用户之前的sign是否还有效
            String sign = App.sh.getString("sign","");
            // The member query is chosen by the URL's query parameters, while uid, sign, chatid
            // and type travel in the form body.
            String url = App.MembertUrl + "/?data=member&file=member&func=get_member";
            //请求体
            RequestBody formBody = new FormBody.Builder()
                .add("uid", uid + "")
                .add("sign", sign + "")
                .add("chatid", App.PushId + "")
                .add("type",type)
                .build();
            // A new client is built on every call, so this request gets its own connection pool
            // and dispatcher.
            OkHttpClient okHttpClient =  new OkHttpClient();
            //添加到队列
            Call call = okHttpClient.newCall(new Request.Builder()
                .url(url).post(formBody).build());
            //开始请求
            call.enqueue(new Callback()
            {
                //连接失败
                public void onFailure(Call call, IOException e)
                {
                    // Network failures are only logged, and local settings and App.UID keep their
                    // previous values.
                    Log.e("MSG", "onFailure: " + e.getMessage());
                }

                public void onResponse(Call call, Response response) throws IOException
                {
                    // This runs on OkHttp's dispatcher thread, and string() reads the whole body
                    // into memory.
                    String result = response.body().string();
                    //读取服务器返回的数据
                    Log.e("TBA", "用户信息已返回");
                    try
                    {
                        JSONObject jsonObject = new JSONObject(result);
                        // A code of zero or below leaves everything unchanged. A missing key
                        // throws JSONException, which is logged below.
                        if ( jsonObject.getInt("code") > 0)
                        {
                            int vip = jsonObject.getInt("isvip");
                            String nickname = jsonObject.getString("nickname");
                            String sign = jsonObject.getString("sign");
                            String image = jsonObject.getString("image");
                            int uid = jsonObject.getInt("uid");
                            // The stored sign is read again when the response arrives, so it is
                            // compared with whatever is saved at that moment. The local sign and
                            // uid here hold the server's values and shadow the request's
                            // variables.
                            String OldSign = App.sh.getString("sign","");
                            //判断之前保存的sign和现在服务器返回的sign是否相同
                            if ( OldSign.equals(sign) )
                            {
                                //把服务器返回的信息，写入本地配置
                                App.editor.putString("nickname", nickname);
                                App.editor.putString("sign", sign);
                                App.editor.putString("image", image);
                                App.editor.putInt("vip", vip);
                                App.editor.putInt("uid", uid);
                                // commit() writes synchronously, so the new values are on disk
                                // before App.Sign changes.
                                App.editor.commit();
                                App.Sign = sign;
                            }
                            else
                            {
                                //清除配置，退出APP
                                App.editor.clear();
                                App.editor.commit();
                                // Committing the cleared editor before exit(0) makes sure the
                                // empty preferences are persisted before the process ends. The
                                // App.UID assignment below is therefore reached only when the
                                // signs match.
                                System.exit(0);
                            }
                            //赋值全局静态变量
                            App.UID = uid;
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.e("MSG", e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
