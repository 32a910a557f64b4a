// Stand-in for AutoLayout's AutoLayoutActivity: a plain AppCompatActivity; sizes are scaled through AutoUtils.
package com.zhy.autolayout;

import android.support.v7.app.AppCompatActivity;

public class AutoLayoutActivity extends AppCompatActivity {
}
