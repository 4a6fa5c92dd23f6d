// Stand-in for Media3's BaseDataSource: a DataSource that reports its transfers to its TransferListeners.
package androidx.media3.datasource

abstract class BaseDataSource(private val isNetwork: Boolean) : DataSource {
    private val listeners = ArrayList<TransferListener>()
    private var dataSpec: DataSpec? = null

    override fun addTransferListener(transferListener: TransferListener) {
        if (transferListener !in listeners) listeners += transferListener
    }

    protected fun transferStarted(dataSpec: DataSpec) {
        this.dataSpec = dataSpec
        listeners.forEach { it.onTransferStart(this, dataSpec, isNetwork) }
    }

    protected fun bytesTransferred(bytesTransferred: Int) {
        val spec = dataSpec ?: return
        listeners.forEach { it.onBytesTransferred(this, spec, isNetwork, bytesTransferred) }
    }

    // Does nothing when no transfer was started.
    protected fun transferEnded() {
        val spec = dataSpec ?: return
        dataSpec = null
        listeners.forEach { it.onTransferEnd(this, spec, isNetwork) }
    }
}
