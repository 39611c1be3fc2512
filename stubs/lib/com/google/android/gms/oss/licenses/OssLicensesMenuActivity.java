// Stand-in for play-services-oss-licenses' licence list screen, which no registry here serves.
// The About screen's libraries dialog starts it; this one is an empty screen.
package com.google.android.gms.oss.licenses;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {
}
