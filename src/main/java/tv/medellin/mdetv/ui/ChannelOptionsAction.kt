package tv.medellin.mdetv.ui

import tv.medellin.mdetv.data.Channel

/** Open the options for a channel */
private fun channelOptionsAction(
	ch: Channel,
	onOptions: (Channel) -> Unit,
): () -> Unit = { onOptions(ch) }
