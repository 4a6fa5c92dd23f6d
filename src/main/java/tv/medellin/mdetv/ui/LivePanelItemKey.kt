package tv.medellin.mdetv.ui

class LivePanelItemKey(private val classId: Int, private val items: List<Any>) {
    /**
     * Always returns null, but items[index] still throws for an out-of-range index.
     */
    operator fun invoke(index: Int): Any? {
        // Only reads the item; no content type is given
        items[index]
        return null
    }

}
