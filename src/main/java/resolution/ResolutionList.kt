package resolution

/** One stream combination. */
typealias ResolutionList = ArrayList<StreamConfig>
