/*
 * Lets the user draw a gesture and store it as the single "Password" entry of a gesture library
 * file on external storage. onCreate styles the overlay, attaches the listener, loads the existing
 * library from that file and wires the save button. Each finished stroke replaces mGesture through
 * GestureListener. The save handler reads mGesture, removes the old file and old entry, and writes
 * the library back with only the new gesture.
 */
package com.fenvirix.midian;

import Api.ShowMessage;
import Api.StatusBarUtil;

import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class UpdatePasswordActivity extends AppCompatActivity {

        public static UpdatePasswordActivity that;

        private GestureOverlayView gestureOverlayView;
        private GestureLibrary mLibrary;
        private Gesture mGesture;
        private boolean state;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_updatepassword);
            StatusBarUtil.setStatusBarMode(this, true, R.color.color_default);
            // Kept in a static field so other code can reach the running activity; each new
            // instance overwrites it.
            that = this;
            gestureOverlayView = findViewById(R.id.gestures);
            gestureOverlayView.setGestureColor(Color.RED);
            gestureOverlayView.setGestureStrokeWidth(10);
            gestureOverlayView.addOnGesturePerformedListener(new GestureListener());

            // The same path is used again by the save handler, so both must change together.
            mLibrary = GestureLibraries.fromFile(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.fenvirix.midian/files/Gesture");
            // load() reads any earlier saved entries into mLibrary; its result goes into state,
            // which the save path does not read.
            state = mLibrary.load();
            Button save = findViewById(R.id.btnSave);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing drawn yet: there is no gesture to save, and the old file stays.
                    if (mGesture == null) {
                        ShowMessage.ShowToast("手势保存失败");
                        return;
                    }
                    // The old file is removed before the library is written again below, so no
                    // stale copy stays if the write fails.
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.fenvirix.midian/files/Gesture");
                    if (file.exists()) {
                        file.delete();
                    }
                    // The entry name "Password" is the key under which the saved gesture is
                    // stored. The gestures loaded under it are dropped, so only the new one is valid.
                    mLibrary.removeEntry("Password");
                    mLibrary.addGesture("Password",mGesture);
                    // save() writes the entries still in mLibrary to the path given at creation
                    // and returns false on failure, which picks the toast below.
                    boolean success=mLibrary.save();
                    if (success){
                        ShowMessage.ShowToast("手势保存成功");
                    }else{
                        ShowMessage.ShowToast("手势保存失败");
                    }
                }
            });
        }

        private final class GestureListener implements GestureOverlayView.OnGesturePerformedListener {


            @Override
            public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
                // Later strokes overwrite earlier ones, so Save stores the last gesture drawn
                // before it is pressed.
                mGesture=gesture;
            }
        }
}
