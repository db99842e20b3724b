package ru.ixmelin.obraztsov_develop.codesamples;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class SplashActivity  extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The context is set before MainActivity starts. The application context is kept, since
        // finish keeps the splash out of the back stack and destroys it.
        WorkLib.CurrentContext = getApplicationContext();

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
