/*
 * Renders one channel from a search result list, picked by index, either as a phone row or as a
 * card. Each form shows the first entry of the EPG's nowNext result for that channel. A tap passes
 * the channel to the callback.
 */
package tv.medellin.mdetv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel

@Composable
fun PhoneResultItem(
    items: List<Channel>,
    app: MdetvApp,
    h24: Boolean,
    onChannel: (Channel) -> Unit,
    index: Int,
) {
    val ch = items[index]
    PhoneResultRow(ch, app.epg.nowNext(ch).first, h24) { onChannel(ch) }
}

@Composable
fun ChannelItem(
    items: List<Channel>,
    app: MdetvApp,
    h24: Boolean,
    onChannel: (Channel) -> Unit,
    index: Int,
) {
    val ch = items[index]
    // The Box fixes each card's slot at 470dp wide and pins the card top-left.
    Box(Modifier.width(470.dp), contentAlignment = Alignment.TopStart) {
        ChannelCard(ch, app.epg.nowNext(ch).first, h24) { onChannel(ch) }
    }
}
