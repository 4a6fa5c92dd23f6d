// Stand-in for Media3's StandaloneDatabaseProvider: the SimpleCache stand-in keeps no index database,
// so this only stands in the constructor call.
package androidx.media3.database

import android.content.Context

class StandaloneDatabaseProvider(context: Context)
