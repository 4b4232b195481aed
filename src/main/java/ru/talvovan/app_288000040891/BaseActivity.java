package ru.talvovan.app_288000040891;

import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen: the app's message handler, title and action-bar hooks, and start helpers.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
