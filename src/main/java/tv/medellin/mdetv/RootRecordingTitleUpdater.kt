package tv.medellin.mdetv

import androidx.compose.runtime.MutableState
import tv.medellin.mdetv.data.Channel

/** Shows the recording title only while that recording is actually active. */
fun rootRecordingTitleUpdater(
    activity: MainActivity,
    playing: Channel?,
    recordingTitle: MutableState<String?>,
) {
    recordingTitle.value =
        activity.app.recordingJobs.list().firstOrNull {
            // With nothing playing, playing?.id is null, so only a job with a null channelId
            // matches; the first match wins.
            it.status == "recording" && it.channelId == playing?.id
        }?.title
}
