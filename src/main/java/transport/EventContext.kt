package transport

import android.content.Context

/** The context events are sent from, with the Sentry helpers built for it. */
class EventContext(val context: Context, val util: io.sentry.util.i_2, val hint: io.sentry.hints.j)
