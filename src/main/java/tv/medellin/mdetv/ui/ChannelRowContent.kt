/*
 * Draws one channel row from a Channel, an optional current Programme and a caller-supplied time.
 * The number, logo and name are always shown. A progress bar and the programme title appear only
 * when a programme is given, and a star appears only for favourites. Colours come from C.current.
 */
package tv.medellin.mdetv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

import tv.medellin.mdetv.MdetvApp
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.Programme

@Composable
private fun ChannelRowContent(channel: Channel, app: MdetvApp, programme: Programme?, now: Long) {
	Row(
		verticalAlignment = Alignment.CenterVertically,
	) {
		Text(
			channel.number.toString(),
			color = C.current.dim, fontSize = 13.sp, modifier = Modifier.width(36.dp),
		)
		AsyncImage(
			model = channel.logo,
			contentDescription = null,
			contentScale = ContentScale.Fit,
			modifier = Modifier.size(40.dp, 26.dp),
		)
		// weight(1f) gives the name column the width left after the fixed 36dp number and 40dp
		// logo, so long names are cut with an ellipsis instead of pushing the star out.
		Column(
			modifier = Modifier.padding(start = 8.dp).weight(1f),
		) {
			Text(
				channel.name, color = C.current.text, fontSize = 15.sp,
				fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
			)
			if (programme != null) {
				Row(
					verticalAlignment = Alignment.CenterVertically,
				) {
					// Progress is computed from the now passed in, so the bar only moves when the
					// caller recomposes with a newer time.
					LinearProgressIndicator(
						progress = { programme.progress(now) },
						modifier = Modifier
							.width(40.dp)
							.height(3.dp),
						color = C.current.accent,
						trackColor = C.current.surfaceHi,
					)
					Text(
						"  " + programme.title, color = C.current.dim, fontSize = 12.sp,
						maxLines = 1, overflow = TextOverflow.Ellipsis,
					)
				}
			}
		}
		// Favourite state is looked up by channel id on each recomposition.
		if (app.library.isFavorite(channel.id))
			Text("★", color = C.current.accent, fontSize = 16.sp)   // star
	}
}
