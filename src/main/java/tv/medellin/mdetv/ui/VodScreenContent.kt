/*
 * Draws the label or card for one list or grid entry; the mode number picks both the layout and
 * the type that poster is cast to. Mode 0 draws a poster image above a name. Modes 1 to 3 draw a
 * line of text from a channel group, a channel or a screen title. Any other mode shows a category
 * name.
 */
package tv.medellin.mdetv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class VodScreenContent(
	private val classId: Int,
	private val poster: Any?,
) {
	@Composable
operator fun invoke(flag: Boolean) {
		// A poster of the wrong type for the mode throws ClassCastException; only mode 0 allows
		// null.
		when (classId) {
			0 -> androidx.compose.foundation.layout.Column(
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start,
			) {
				// A fixed 200 dp height and 8 dp clipped corners give every card the same frame.
				VodPoster(
					poster as String?,
					Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(8.dp)),
				)
				// The focus flag goes to name, and the title is cut to two lines with an ellipsis.
				Text(
					name(flag),
					color = C.current.text,
					fontSize = 14.sp,
					overflow = TextOverflow.Ellipsis,
					maxLines = 2,
				)
			}

			1 -> Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.Start,
				verticalAlignment = Alignment.Top,
			) {
				// weight(1f) lets the group name fill the row's remaining width on one truncated
				// line.
				Text(
					(poster as tv.medellin.mdetv.data.ChannelGroup).name,
					modifier = Modifier.weight(1f),
					color = C.current.text,
					fontSize = 17.sp,
					fontWeight = FontWeight.SemiBold,
					overflow = TextOverflow.Ellipsis,
					maxLines = 1,
				)
			}

			2 -> Body((poster as tv.medellin.mdetv.data.Channel).name, false, 18)
			3 -> Text(
				(poster as tv.medellin.mdetv.ui.CatScreen).title,
				color = C.current.text,
				fontSize = 18.sp,
				fontWeight = FontWeight.SemiBold,
			)
			else -> Text(
				(poster as tv.medellin.mdetv.data.VodCategory).name,
				color = C.current.text,
				fontSize = 17.sp,
				overflow = TextOverflow.Ellipsis,
				maxLines = 1,
			)
		}
	}
}
