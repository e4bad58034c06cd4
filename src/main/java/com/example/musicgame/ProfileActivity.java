/*
 * The logged-in user's profile.
 */
package com.example.musicgame;

import android.app.Activity;

public class ProfileActivity extends Activity {
}
