// Stand-in for the old Android support library's AppCompatActivity, which no registry here serves.
package android.support.v7.app;

/**
 * Empty, unlike the support library's class: no getSupportActionBar and no FragmentActivity base.
 */
public class AppCompatActivity extends android.app.Activity {}
