// Stand-in for AndroidX Activity's ComponentActivity: the Activity base class MainActivity extends
// (the app calls nothing of its own on it; setContent is its Compose extension).
package androidx.activity

import android.app.Activity

open class ComponentActivity : Activity()
