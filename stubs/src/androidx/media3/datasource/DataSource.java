// Stand-in for Media3's DataSource: open a DataSpec, read its bytes, close; Factory makes one per load.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface DataSource {
    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    void close() throws IOException;

    void addTransferListener(TransferListener transferListener);

    default Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    interface Factory {
        DataSource createDataSource();
    }
}
