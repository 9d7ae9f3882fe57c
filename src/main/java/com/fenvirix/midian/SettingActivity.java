/*
 * Settings screen that loads stored preferences into its views and writes user changes back. Each
 * row opens a list dialog whose picked index becomes a mode field (YANZHENGID, CLICKMKEY,
 * LONGCLICKMKEY, SUOPINGID, deleteTime), and then Save runs. Save writes every field and text box
 * to the "setting" SharedPreferences and then calls Get, which reads the values back from App.sh
 * and rewrites the mode fields and their labels. Several options are gated on
 * DataUtil.GetVipStatic(). Switching the entry point enables MainActivity, disables the alias
 * entries, enables the chosen one and then disables MainActivity.
 */
package com.fenvirix.midian;

import Api.DataUtil;
import Api.Dialog;
import Api.MD5Utils;
import Api.ShowMessage;
import Api.StartApp;
import Api.StatusBarUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.AssistService;

/**
 * Screen for local and account settings; onCreate wires every row and then calls Get last, because
 * Get writes into views that must already be found.
 */
public class SettingActivity extends AppCompatActivity {
    /**
     * Static handle to the live instance, set in onCreate; the listeners use it as the Context for
     * dialogs, intents and the package manager.
     */
    public static SettingActivity that;

    private TextView clickmkey_tis;
    private TextView longclickmkey_tis;
    private TextView suoping_tis;
    private TextView yanzheng_tis;
    /**
     * Summary label for the auto-delete hour; Get fills it from deleteTime.
     */
    private TextView DeleteTime_tis;

    /**
     * Destroy code text box; Save stores its text as an int under "setting_deletecode".
     */
    EditText DeleteCode;
    EditText Homepage;
    /**
     * Plain six-digit password entry; Save stores only its MD5 hash, and Get never reloads it into
     * this box.
     */
    EditText Password;
    /**
     * Daily auto-delete hour, 0 to 23, or -1 when auto-delete is off.
     */
    int deleteTime;

    /**
     * Each mode field holds the index of the item picked in its dialog; Get's labels map the same
     * indices back to text.
     */
    int YANZHENGID = 0;
    int SUOPINGID = 0;
    int CLICKMKEY = 0;
    /**
     * Left at Java's default 0 until Get loads the stored value.
     */
    int LONGCLICKMKEY;

    String sign = null;
    LinearLayout DeleteTime = null;
    LinearLayout yywz = null;
    /**
     * Static, so Get can reach it as SettingActivity.switch_hidechat past the local int of the
     * same name.
     */
    private static Switch switch_hidechat;

    public static TextView updatetis;

    @SuppressLint({"ResourceAsColor", "MissingInflatedId"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        StatusBarUtil.setStatusBarMode(this, false, R.color.gray_333);

        that = this;

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Save();
                finish();
            }
        });

        // Placeholder only; the Get call at the end of onCreate replaces it with the stored hour.
        deleteTime = -1;
        sign = App.sh.getString("sign", "");

        updatetis = findViewById(R.id.updatetis);

        yywz=findViewById(R.id.yywz);
        // The rows under yywz and DeleteTime start hidden and are shown only for VIP users.
        if (DataUtil.GetVipStatic()) {
            yywz.setVisibility(View.VISIBLE);
        }

        yanzheng_tis = findViewById(R.id.yanzheng_tis);
        suoping_tis = findViewById(R.id.suoping_tis);
        longclickmkey_tis = findViewById(R.id.longclickmkey_tis);
        clickmkey_tis = findViewById(R.id.clickmkey_tis);
        Password = findViewById(R.id.Password);
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Flags any text that is not exactly six digits, except the literal "0000":
                // "12345" is flagged, and "123456" and "0000" are not; Save still stores a hash
                // only for six-character input.
                if ((!s.toString().matches("\\d*") || s.length() != 6) && !s.toString().equals("0000")) {
                    Password.setError("请输入数字,并为6位数字");
                }
            }

            public void afterTextChanged(Editable s) {
            }
        };
        Password.addTextChangedListener(watcher);

        TextView numberText = findViewById(R.id.number_txt);
        TextView nicknameText = findViewById(R.id.nickname_txt);
        String userid = App.sh.getString("userid", "");
        String nickname = App.sh.getString("nickname", "none");
        numberText.setText(userid + "");
        nicknameText.setText(nickname);


        DeleteCode = findViewById(R.id.DeleteCode);

        TextWatcher watcher2 = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Accepts 6 to 11 digits, but Save parses with Integer.parseInt, so an 11-digit
                // code such as 12345678901 passes here yet exceeds 2147483647 and is not stored.
                if (!s.toString().matches("\\d*") || s.length() > 11 || s.length() < 6) {
                    DeleteCode.setError("请输入数字,并为6-11位数字");
                }
            }

            public void afterTextChanged(Editable s) {
            }
        };
        DeleteCode.addTextChangedListener(watcher2);
        DeleteTime = findViewById(R.id.DeleteTime);
        DeleteTime_tis = findViewById(R.id.DeleteTime_tis);
        Homepage = findViewById(R.id.HomePage);
        if (DataUtil.GetVipStatic()) {
            DeleteTime.setVisibility(View.VISIBLE);
        }

        LinearLayout yanzheng = findViewById(R.id.yanzheng);
        yanzheng.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The picked index is stored as is: 0 fingerprint, 1 password, 2 enter on M-key
                // click, 3 open the chat screen directly.
                String[] mItems = {"指纹验证", "密码验证", "点击M键直接进入（不推荐）", "直接进入聊天界面（强烈不推荐）"};
                AlertDialog.Builder builder = new AlertDialog.Builder(that, R.style.AlertDialog);
                builder.setItems(mItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        YANZHENGID = which;
                        Save();
                    }
                });
                builder.show();
            }
        });

        LinearLayout clickMkey = findViewById(R.id.clickMkey);
        clickMkey.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LayoutInflater.from(App.AppContext).inflate(R.layout.dialog_alert, null);
                String[] mItems = {"进入最近好友聊天界面(VIP)", "进入通讯录"};
                AlertDialog.Builder builder = new AlertDialog.Builder(that, R.style.AlertDialog);
                builder.setItems(mItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A non-VIP user who picks item 0 keeps the previous CLICKMKEY, but Save
                        // still runs so the text boxes are written.
                        if (!DataUtil.GetVipStatic() && which == 0) {
                            ShowMessage.ShowToast("本功能仅限高级用户使用,请升级后再试");
                        } else {
                            CLICKMKEY = which;
                        }
                        Save();
                    }
                });
                builder.show();
            }
        });

        LinearLayout LongClickMkey = findViewById(R.id.LongClickMkey);
        LongClickMkey.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String[] mItems = {"不做任何操作", "删除所有聊天记录(VIP)", "备份并删除所有聊天记录（VIP)"};
                AlertDialog.Builder builder = new AlertDialog.Builder(that, R.style.AlertDialog);
                builder.setItems(mItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Items 1 and 2 need VIP; otherwise the old value stays and Save still
                        // runs.
                        if (!DataUtil.GetVipStatic() && (which == 1 || which == 2)) {
                            ShowMessage.ShowToast("本功能仅限高级用户使用,请升级后再试");
                        } else {
                            LONGCLICKMKEY = which;
                        }
                        Save();
                    }
                });
                builder.show();
            }
        });


        LinearLayout suoping = findViewById(R.id.suoping);
        suoping.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                String[] mItems = {"不做任何动作", "锁屏返回桌面", "锁屏返回主页", "锁屏自动销毁聊天记录(VIP)", "锁屏返回主页并销毁聊天记录(VIP)", "锁屏返回桌面并销毁聊天记录(VIP)"};
                AlertDialog.Builder builder = new AlertDialog.Builder(that, R.style.AlertDialog);
                builder.setItems(mItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Indices 3 to 5 are VIP-only; unlike the other dialogs, a rejected pick
                        // skips Save entirely.
                        if (!DataUtil.GetVipStatic() && which > 2) {
                            ShowMessage.ShowToast("本功能订阅会员专享");
                        } else {
                            SUOPINGID = which;
                            Save();
                        }
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        DeleteTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String[] mItems = hourItems;
                AlertDialog.Builder builder = new AlertDialog.Builder(that, R.style.AlertDialog);
                builder.setItems(mItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // hourItems index 0 means off (-1); any other index i is hour i-1, so
                        // picking "5" at index 6 stores 5.
                        if (which == 0) {
                            deleteTime = -1;
                        } else {
                            deleteTime = which - 1;
                        }
                        Save();
                    }
                });
                builder.show();
            }
        });

        LinearLayout toFriend = findViewById(R.id.toFriend);
        toFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(that, FriendActivity.class);
                // The activity is started from the application context, not an Activity, so the
                // new-task flag is required.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.AppContext.startActivity(intent);
            }
        });

        LinearLayout btn_bangding = findViewById(R.id.btn_bangding);
        btn_bangding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(that, BangdingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.AppContext.startActivity(intent);
            }
        });

        LinearLayout btnNickname = findViewById(R.id.btnNickname);
        btnNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(that, SetMemberActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.AppContext.startActivity(intent);
            }
        });

        TextView friend_number = findViewById(R.id.friend_number);
        // Counts friend rows with type 0 and shows the count badge only when there is at least
        // one.
        Cursor cursor_nmuber = App.db.rawQuery("select * from friend where type=0" + " order by id Desc", null);
        if (cursor_nmuber.getCount() > 0) {
            // onCreate already runs on the UI thread, so runOnUiThread runs this block right away,
            // before the cursor is closed below.
            runOnUiThread(new Runnable() {
                public void run() {
                    friend_number.setVisibility(View.VISIBLE);
                    friend_number.setText(cursor_nmuber.getCount() + "");
                }
            });
        }
        cursor_nmuber.close();

        LinearLayout btnExit = findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String contents[] = {};
                // The Dialog constructor sets up the static dialog that showDialog displays and
                // whose btnConfirm and btnCancel fields get listeners next.
                new Dialog(that, "温馨提示！", "退出账号后将无法接收好友发来的信息，确认退出？", "退出", "再想想", contents);
                Dialog.showDialog(that);
                Dialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming logs out through DataUtil.Exit.
                        DataUtil.Exit();
                    }
                });
                Dialog.btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog.dismissDialog();
                    }
                });


            }
        });

        TextView btnhome = findViewById(R.id.remidianhome);
        btnhome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // VIP only; App.Site is parsed as a JSON array of objects with "name", "url"
                    // and "pkg" keys, and the names fill the picker.
                    if (DataUtil.GetVipStatic()) {
                        JSONArray jsonArray = new JSONArray(App.Site);
                        String[] items = new String[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject site = jsonArray.getJSONObject(i);
                            items[i] = site.getString("name");
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(that);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which >= 0) {
                                    try {
                                        JSONObject site = jsonArray.getJSONObject(which);
                                        // Puts the chosen site's URL into the home page box; Save
                                        // further down stores it as "setting_homepage".
                                        Homepage.setText(site.getString("url"));

                                        //更换导航设置
                                        String package_name = site.getString("pkg");
                                        // Item 0 restores the app's own entry point; any other
                                        // item switches to the alias activity named by its "pkg"
                                        // value.
                                        if (which > 0) {
                                            changeLauncher(package_name);
                                        } else {
                                            try {
                                                // Re-enables MainActivity, pauses one second on the
                                                // calling thread, then lets getCurrentLauncher
                                                // disable every alias entry.
                                                that.getPackageManager().setComponentEnabledSetting(new ComponentName(MainActivity.that, "com.fenvirix.midian.MainActivity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                                ShowMessage.ShowToast("主图标已显示");
                                                Thread.sleep(1000);
                                                getCurrentLauncher();
                                            } catch (InterruptedException e) {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                        // The picked index is kept under "setting_appitem"; on the
                                        // next onCreate a value above 0 reveals the show/hide icon
                                        // row.
                                        App.editor.putInt("setting_appitem", which);
                                        App.editor.commit();
                                        Save();
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                        });
                        builder.setNeutralButton((String) App.AppContext.getResources().getText(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        Window window = dialog.getWindow();
                        window.getAttributes();
                        // Anchors the site picker at the bottom of the screen.
                        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        dialog.show();
                    } else {
                        ShowMessage.ShowToast("本功能仅限于高级用户，请升级后再试。");
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }
        });

        switch_hidechat = findViewById(R.id.switch_hidechat);
        switch_hidechat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Non-VIP users cannot enable the switch; it is forced back off, and that
                // setChecked call re-enters this listener with isChecked false.
                if (!DataUtil.GetVipStatic()) {
                    ShowMessage.ShowToast("本功能仅限高级用户使用,请升级后再试");
                    switch_hidechat.setChecked(false);
                } else {
                    SharedPreferences share = App.AppContext.getSharedPreferences("setting", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = share.edit();
                    if (isChecked) {
                        editor.putInt("switch_hidechat", 1);
                    } else {
                        // The key is removed instead of set to 0; Get's default of 0 treats a
                        // missing key as off.
                        editor.remove("switch_hidechat");
                    }
                    editor.commit();
                }
            }
        });

        LinearLayout btnUpdate = findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(that, UpdateActivity.class);
                that.startActivity(intent);
            }
        });


        LinearLayout open_permission = findViewById(R.id.btn_permission);
        open_permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(that, permissionAcitivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.AppContext.startActivity(intent);
            }
        });


        TextView copy_number = findViewById(R.id.copy_number);
        copy_number.setOnClickListener(new View.OnClickListener() {
            // Copies the user id read in onCreate, not a fresh read from preferences.
            @Override
            public void onClick(View view) {
                ClipboardManager clipboardManager = (ClipboardManager) that.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("label", userid + "");
                clipboardManager.setPrimaryClip(clipData);
                ShowMessage.ShowToast("已成功复制记录");
            }
        });

        TextView btnXieyi = findViewById(R.id.btnXieyi);
        btnXieyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Opens the in-app web view; the page to load goes in the "url" extra.
                intent.setClass(that, ShowWebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://info.example/?app=home&func=show&id=258");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        TextView btnYingsi = findViewById(R.id.btnYingsi);
        btnYingsi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(that, ShowWebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://info.example/?app=home&func=show&id=260");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        TextView cancle = findViewById(R.id.btnZhuxiao);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(that);
                dialog.setTitle("注销账号");
                dialog.setMessage("注销账号将删除您在蜜电App的所有资料，包括账户信息、充值信息及所有好友，请谨慎操作，请问是否继续？");
                dialog.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.create().show();
            }
        });

        LinearLayout btn_showicon = findViewById(R.id.btn_showicon);
        int setting_appitem = App.sh.getInt("setting_appitem", 0);
        // The icon toggle is offered only after a disguise entry (site index above 0) has been
        // chosen.
        if (setting_appitem > 0) {
            btn_showicon.setVisibility(View.VISIBLE);
        }
        btn_showicon.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("QueryPermissionsNeeded")
            @Override
            public void onClick(View view) {
                ComponentName com = new ComponentName(that, "com.fenvirix.midian.MainActivity");
                PackageManager pm = that.getPackageManager();
                // Only an explicit DISABLED state counts as hidden; the enabled and default states
                // both go to the else branch, so the first tap on a default state hides the icon.
                if (pm.getComponentEnabledSetting(com) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    //显示
                    pm.setComponentEnabledSetting(new ComponentName(MainActivity.that, "com.fenvirix.midian.MainActivity"),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                    ShowMessage.ShowToast("主图标已显示");
                } else {
                    //隐藏
                    pm.setComponentEnabledSetting(com,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                    ShowMessage.ShowToast("主图标已隐藏");
                }
            }
        });

        TextView btnjubao = findViewById(R.id.btnJubao);
        btnjubao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder b = new AlertDialog.Builder(that);
                b.setTitle("举报违法信息");
                b.setMessage("为响应国家政策，请您勇于举报危害国家安全、社会稳定以及邪教等违纪违法信息，举报电话：10000000000,邮箱：report@mail.example，举报内容请提供您的用户信息和违法信息，感谢您的支持！");
                b.setNegativeButton("明白", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        AlertDialog ad = b.create();
                        ad.dismiss();
                    }
                });
                b.create().show();
            }
        });

        // DataUtil.GET_VERSION's checked NameNotFoundException is rethrown unchecked.
        try {
            DataUtil.GET_VERSION();
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        Get();
    }

    /**
     * Writes all current field and text box values in one commit, then reloads through Get.
     */
    private void Save() {
        SharedPreferences share = App.AppContext.getSharedPreferences("setting", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        try {
            // Text that Integer.parseInt rejects, such as "" or 12345678901, throws here and skips
            // only this key.
            editor.putInt("setting_deletecode", Integer.parseInt(DeleteCode.getText().toString()));
        } catch (NumberFormatException e) {
            //空的、非数字或超出范围的销毁密码不保存，保留原值
        }
        editor.putInt("setting_deletetime", deleteTime);
        editor.putString("setting_homepage", Homepage.getText().toString());
        editor.putInt("setting_yanzhengmode", YANZHENGID);
        editor.putInt("setting_suopingmode", SUOPINGID);
        editor.putInt("setting_clickmkey", CLICKMKEY);
        editor.putInt("setting_longclickmkey", LONGCLICKMKEY);
        String pwd = Password.getText().toString();
        // The hash is stored only for six-character input, so "0000" passes the text check but is
        // never saved.
        if (!pwd.equals("") && pwd.length() == 6) {
            editor.putString("password", MD5Utils.stringToMD5(pwd));
        }
        editor.commit();
        // Reloads every value so the mode fields and labels match what was just committed.
        Get();
    }

    private void Get() {
        SharedPreferences share = App.sh;
        // Reads from App.sh; missing keys fall back to the default home page, destroy code 999,
        // hour -1 and mode 0.
        String sethomepage = share.getString("setting_homepage", "https://start.example/?app=home");
        Homepage.setText(sethomepage);
        int deletecode = share.getInt("setting_deletecode", 999);
        DeleteCode.setText(deletecode + "");
        deleteTime = share.getInt("setting_deletetime", -1);
        // For -1 the label reads "no auto-delete"; otherwise it names the hour, e.g. 5 gives
        // "every day at 5".
        if (deleteTime == -1) {
            DeleteTime_tis.setText("不自动销毁聊天记录");
        } else {
            DeleteTime_tis.setText("每天 " + deleteTime + " 时自动销毁记录");
        }

        YANZHENGID = share.getInt("setting_yanzhengmode", 0);

        // Each mode gets a label only for its known indices; an out-of-range stored value leaves
        // the old label text.
        if (YANZHENGID == 0) {
            yanzheng_tis.setText("需指纹验证");
        }
        if (YANZHENGID == 1) {
            yanzheng_tis.setText("拨号验证");
        }
        if (YANZHENGID == 2) {
            yanzheng_tis.setText("点击M键直接进入（不推荐）");
        }
        if (YANZHENGID == 3) {
            yanzheng_tis.setText("直接进入聊天界面（强烈不推荐）");
        }


        CLICKMKEY = share.getInt("setting_clickmkey", 0);
        if (CLICKMKEY == 0) {
            clickmkey_tis.setText("进入最近好友聊天界面（VIP)");
        }
        if (CLICKMKEY == 1) {
            clickmkey_tis.setText("进入通讯录");
        }
        LONGCLICKMKEY = share.getInt("setting_longclickmkey", 0);
        if (LONGCLICKMKEY == 0) {
            longclickmkey_tis.setText("不做任何操作");
        }
        if (LONGCLICKMKEY == 1) {
            longclickmkey_tis.setText("删除所有聊天记录");
        }
        if (LONGCLICKMKEY == 2) {
            longclickmkey_tis.setText("备份并删除所有聊天记录");
        }


        SUOPINGID = share.getInt("setting_suopingmode", 0);
        if (SUOPINGID == 0) {
            suoping_tis.setText("不做任何动作");
        }
        if (SUOPINGID == 1) {
            suoping_tis.setText("锁屏返回桌面");
        }
        if (SUOPINGID == 2) {
            suoping_tis.setText("锁屏返回主页");
        }
        if (SUOPINGID == 3) {
            suoping_tis.setText("锁屏自动销毁聊天记录");
        }
        if (SUOPINGID == 4) {
            suoping_tis.setText("锁屏返回主页并销毁聊天记录");
        }
        if (SUOPINGID == 5) {
            suoping_tis.setText("锁屏返回桌面并销毁聊天记录");
        }

        //更新隐藏聊天开关状态
        int switch_hidechat = share.getInt("switch_hidechat", 0);
        // This setChecked fires the switch listener, which writes the same value back for VIP
        // users and forces the switch off for others.
        if (switch_hidechat == 1) {
            SettingActivity.switch_hidechat.setChecked(true);
        } else {
            SettingActivity.switch_hidechat.setChecked(false);
        }

    }

    /**
     * Saves on system back, the same as the back button in the layout.
     */
    public void onBackPressed() {
        Save();
        finish();
    }

    /**
     * Switches the launcher entry: MainActivity is enabled first so an entry stays enabled
     * throughout, then AssistService is stopped and all aliases are disabled, the chosen alias is
     * enabled, MainActivity is disabled and the app restarts.
     */
    @SuppressLint({"Range"})
    private void changeLauncher(String launcher) {
        ComponentName com_self = new ComponentName(that, "com.fenvirix.midian.MainActivity");
        PackageManager pm = that.getPackageManager();
        pm.setComponentEnabledSetting(com_self, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        try {
            //先停止服务
            App.intent_AssistService = new Intent(App.AppContext, AssistService.class);
            stopService(App.intent_AssistService);
            Thread.sleep(1000);
            // Disables every alias entry; a non-null result is only logged.
            String currentLauncher = getCurrentLauncher();
            if (currentLauncher != null) {
                Log.e("TBA", currentLauncher);
            }
            //启用所选的入口组件
            pm.setComponentEnabledSetting(new ComponentName(MainActivity.that, launcher), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            Thread.sleep(1000);
            //删除蜜电桌面图标
            pm.setComponentEnabledSetting(com_self, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            // Restarts so the new enabled-component set takes effect.
            StartApp.restartApp();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    //禁用所有伪装入口，并返回仍处于启用状态的入口
    private String getCurrentLauncher() {
        final PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        // Alias entry activities in this package that can stand in for MainActivity.
        String[] launcherFields = {
                "com.fenvirix.midian.Activity_Toutiao",
                "com.fenvirix.midian.Activity_Tengxun",
                "com.fenvirix.midian.Activity_Xigua",
                "com.fenvirix.midian.Activity_Douyin",
                "com.fenvirix.midian.Activity_Xiaohongshu",
                "com.fenvirix.midian.Activity_Wangyi"};
        // Each alias is disabled if not already, then its state is read back; the first one that
        // still reads ENABLED is returned, or null once all six pass.
        for (String launcher : launcherFields) {
            ComponentName componentName = new ComponentName(packageName, launcher);
            int status = packageManager.getComponentEnabledSetting(componentName);
            if (status != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
            //判断当前桌面
            ComponentName componentNameCurrentLauncher = new ComponentName(packageName, launcher);
            int status_l = packageManager.getComponentEnabledSetting(componentNameCurrentLauncher);
            if (status_l == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return launcher;
            }
        }
        return null;
    }

    /**
     * Labels for the DeleteTime dialog: 25 entries, index 0 for off and index i for hour i-1; the
     * field initializer runs before onCreate.
     */
    private String[] hourItems = {"不自动销毁", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
}
