/*
 * Static helpers that send asynchronous OkHttp form POSTs to the server at App.DefaultUrl. They
 * cover fetching a member profile and saving it locally or into the friend table, logging out and
 * ending the process, checking the stored vip expiry, and checking for a newer app version. OkHttp
 * runs each callback on a worker thread, so GET_VERSION posts all its view changes through the
 * shared mainHandler. GetUser writes the "vip" value that GetVipStatic later reads. The code leans
 * on static state in App and in the activity classes, which must be set up before these methods
 * are called.
 */
package Api;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ServiceUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fenvirix.midian.App;
import com.fenvirix.midian.LoginActivity;
import com.fenvirix.midian.MainActivity;
import com.fenvirix.midian.SettingActivity;
import com.fenvirix.midian.UpdateActivity;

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

import service.AssistService;

public class DataUtil {
    /**
     * Handler on the main looper; network callbacks here are not on the UI thread, so view updates
     * must be posted through it.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts the uid, the stored login token, a chat id and the given type to the member endpoint,
     * then returns at once; all results come later as side effects in the callback. The reply path
     * is chosen by two things: whether a token is stored, and whether the reply's uid is the
     * logged-in user.
     */
    public static void GetUser(String type, int id) {
        String sign = App.sh.getString("sign", "");//获取登录令牌
        String URL = App.DefaultUrl + "?data=midian&file=member&func=get_member_one";
        String chatid = "";
        // Only a lookup of the logged-in user sends the push id; every other lookup ends up
        // sending "0" through the rebuilt body below.
        if (id == App.UID) chatid = App.PushId;

        RequestBody body = new FormBody.Builder()
                .add("uid", id + "")
                .add("sign", sign + "")
                .add("chatid", chatid + "")
                .add("type", type)
                .build();
        // This body replaces the one built above, so another user's request carries chatid "0"
        // rather than an empty string.
        if (id != App.UID) {
            body = new FormBody.Builder()
                    .add("uid", id + "")
                    .add("sign", sign + "")
                    .add("chatid", "0")
                    .add("type", type)
                    .build();
        }
        new OkHttpClient().newCall(new Request.Builder().url(URL).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("MSG", "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body can be read only once, so it is read into result and parsed from there.
                String result = response.body().string();
                try {
                    JSONObject js = new JSONObject(result);
                    // member arrives as a JSON string nested inside the reply and is parsed on its
                    // own, while number comes from the outer object. Any missing key throws
                    // JSONException, and then the whole reply is only logged.
                    JSONObject member = new JSONObject(js.getString("member"));
                    int uid = member.getInt("uid");
                    String userid = js.getString("number");
                    int viptime = member.getInt("viptime");
                    String sign = member.getString("sign");
                    String nickname = member.getString("nickname");
                    String orginimage = member.getString("image");
                    // The session check runs only when a token is stored and the reply is about
                    // the logged-in user; every other reply goes to the else branch.
                    if (App.sh.contains("sign") && App.UID == uid) {//判断是否异地登录
                        // A token that differs from the stored one means the login was replaced
                        // elsewhere. So the login keys are removed, UID is reset to 0 and the
                        // socket is stopped before the main screen closes. MainActivity.that must
                        // be alive on this path.
                        if (!sign.equals(App.sh.getString("sign", "0"))) {//异地登录 退出
                            App.editor.remove("uid");
                            App.editor.remove("sign");
                            App.editor.remove("userid");
                            App.editor.commit();
                            App.UID = 0;//清空数据，退出状态
                            App.webSocketUtil.stop();
                            MainActivity.that.finish();//关闭主界面
                            Intent intent = new Intent();
                            intent.setClass(App.AppContext, LoginActivity.class);
                            // NEW_TASK is needed because the activity is started from the
                            // application context rather than from an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.AppContext.startActivity(intent);
                        } else {
                            //存入本地信息
                            App.editor.putInt("uid", uid);
                            // Tokens matched, so the profile fields are stored again; the image
                            // path is not updated on this path.
                            App.editor.putString("sign", sign);
                            App.editor.putString("userid", userid);
                            App.editor.putString("nickname", nickname);
                            App.editor.putInt("vip", viptime);
                            App.editor.commit();
                        }
                    } else {
                        // Reached when no token is stored or the reply is about someone else; a
                        // uid of 0 or less skips all saving.
                        if (uid > 0) {
                            String[] orginimage_arr = orginimage.split("/");
                            // The local file name is the last segment of the image URL. For
                            // example, "a/b/face.png" becomes App.Folder + "/face.png".
                            String newImageFilename = App.Folder + "/" + orginimage_arr[orginimage_arr.length - 1];
                            // Glide loads asynchronously, so the path below may be stored before
                            // the file exists. The saved image is center-cropped and given 8-pixel
                            // rounded corners first.
                            Glide.with(App.AppContext).load(orginimage).centerCrop().transform(new RoundedCorners(8)).into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                                    // The cast expects Glide to deliver a BitmapDrawable; the
                                    // saved bitmap already carries the crop and corner transform.
                                    Bitmap bitmap = (((BitmapDrawable) resource).getBitmap());
                                    Image_Module.saveBitmap(bitmap, newImageFilename);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                }
                            });

                            // Another user's reply updates that user's friend row with the new
                            // nickname and local image path. The logged-in user's reply, when no
                            // token was stored, stores the full profile including the image path.
                            if (uid != App.UID) {
                                App.db.execSQL("update friend set Nickname=?,Image=? where uid=?", new Object[]{nickname, newImageFilename, uid});
                            } else {
                                //存入本地信息
                                App.editor.putInt("uid", uid);
                                App.editor.putString("sign", sign);
                                App.editor.putString("userid", userid);
                                App.editor.putString("image", newImageFilename);
                                App.editor.putString("nickname", nickname);
                                App.editor.putInt("vip", viptime);
                                App.editor.commit();
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("MSG", "ERROR:" + e.getMessage());
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Sends a logout for App.UID. Once any HTTP response arrives, it clears every stored key,
     * resets UID to 0, stops the socket, then ends the process. If the request fails, it only
     * logs, and local state stays as it was.
     */
    public static void Exit() {
        String URL = App.DefaultUrl + "?data=member&file=index&func=logout";
        RequestBody body = new FormBody.Builder()
                .add("uid", App.UID + "")
                .build();
        new OkHttpClient().newCall(new Request.Builder().url(URL).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("MSG", "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String result = response.body().string();
                // The callback runs for any HTTP status, so the local session is cleared whatever
                // the server answered.
                App.editor.clear();
                App.editor.commit();
                App.UID = 0;
                App.webSocketUtil.stop();//关闭连接
                // A separate thread waits 500 ms, then stops AssistService and calls
                // System.exit(0); an interrupt during the wait skips both.
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                            ServiceUtils.stopService(new Intent(App.AppContext, AssistService.class));//停止保活服务
                            System.exit(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }

        });
    }

    /**
     * True only while the stored vip value, in seconds, is later than now. For example, vip 1000
     * against now 900 gives true. A missing key reads as 0, so it gives false.
     */
    public static boolean GetVipStatic() {
        // Milliseconds are divided by 1000 so the clock is in seconds, the unit vip is compared
        // in.
        long viptime = System.currentTimeMillis() / 1000;
        int VIP = App.sh.getInt("vip", 0);
        boolean isVip;
        isVip = VIP > viptime;
        return isVip;
    }

    /**
     * Sends the installed versionCode to the version endpoint, then on the main thread updates
     * whichever of MainActivity, UpdateActivity and SettingActivity are alive. It throws
     * NameNotFoundException only if the package lookup of the app itself fails.
     */
    public static void GET_VERSION() throws PackageManager.NameNotFoundException {
        // The installed code and name are captured here and compared later inside the callbacks.
        int CurrVersionCode = Integer.valueOf(App.AppContext.getPackageManager().getPackageInfo(App.AppContext.getPackageName(), 0).versionCode);
        String CurrVersionName = App.AppContext.getPackageManager().getPackageInfo(App.AppContext.getPackageName(), 0).versionName;
        String URL = App.DefaultUrl + "/?data=content&file=version&func=index&id=1&versionCode=" + CurrVersionCode;

        // The form body is empty; every parameter travels in the query string, yet the request is
        // still a POST.
        RequestBody body = new FormBody.Builder().build();
        new OkHttpClient().newCall(new Request.Builder().url(URL).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("MSG", "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject main3 = new JSONObject(result);
                    int code = main3.getInt("code");
                    // A code above 0 means version data came back. Any other code makes the
                    // screens show the installed version as current.
                    if (code > 0) {
                        int versionCode = main3.getInt("versionCode");
                        String versionName = main3.getString("versionName");
                        String content = main3.getString("content");
                        // endtime is in seconds and is compared with the clock on the main thread
                        // to decide whether the installed version is cut off.
                        int endtime = main3.getInt("endtime");
                        mainHandler.post(new Runnable() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void run() {
                                // Once endtime has passed, a dialog that cannot be cancelled on
                                // MainActivity sends the user to UpdateActivity. The checks after
                                // it still run.
                                if (MainActivity.that != null && endtime < System.currentTimeMillis() / 1000) {
                                    //该版本已停止使用，请更新
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.that);
                                    builder.setTitle("警告！！");
                                    builder.setMessage("本版本已停止技术支持，请升级到最新版本");
                                    builder.setCancelable(false);
                                    builder.setPositiveButton("去升级", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent();
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setClass(App.AppContext, UpdateActivity.class);
                                            App.AppContext.startActivity(intent);
                                        }
                                    });
                                    builder.show();
                                }
                                if (UpdateActivity.that != null) {
                                    // A newer server versionCode, such as 12 against installed 11,
                                    // records the target and shows the update button; an equal or
                                    // lower one hides the content and the button.
                                    if (versionCode > CurrVersionCode) {
                                        UpdateActivity.newVersionCode = versionCode;
                                        UpdateActivity.newVersionName = versionName;
                                        UpdateActivity.txtVer.setText("发现新版本:v" + versionName + "\n请点击“马上升级”按钮开始更新到最新版本");
                                        UpdateActivity.txtContent.setText(content);
                                        UpdateActivity.btnUpdate.setVisibility(View.VISIBLE);
                                    } else {
                                        UpdateActivity.txtVer.setText("目前版本为最新版，无需更新");
                                        UpdateActivity.txtContent.setVisibility(View.GONE);
                                        UpdateActivity.btnUpdate.setVisibility(View.GONE);
                                    }
                                }
                                // Settings gets a toast and a new hint text only when a newer
                                // version exists; otherwise its text is left as it was.
                                if (SettingActivity.updatetis != null && versionCode > CurrVersionCode) {
                                    ShowMessage.ShowToast("发现新版本，请到设置中更新到最新版本");
                                    SettingActivity.updatetis.setText("发现新版本:v" + versionName + ",点击这里更新版本");
                                }
                            }
                        });
                    } else {
                        // No version data came back, so the update screen shows "up to date" and
                        // settings shows the installed version name.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (UpdateActivity.that != null) {
                                    UpdateActivity.txtVer.setText("目前版本为最新版，无需更新");
                                    UpdateActivity.txtContent.setVisibility(View.GONE);
                                    UpdateActivity.btnUpdate.setVisibility(View.GONE);
                                }
                                if (SettingActivity.updatetis != null) {
                                    SettingActivity.updatetis.setText("当前版本:v" + CurrVersionName);
                                }
                            }
                        });
                    }
                } catch (JSONException ignored) {
                }
            }

        });
    }
}
